/*
 * Runs one GetCloudVideoThread that fetches video for a vehicle channel from a server, and hands
 * single frames to the caller. start() replaces any running thread and gives it a shared
 * three-slot flag array. It then polls until slot 0 leaves "N" and returns the width and height
 * from slots 1 and 2. getVideoImage() asks the thread for a frame and busy-waits until
 * setImageDataIsReady stores it. stop() clears bIsRunning, which ends both wait loops, and then
 * shuts the thread down.
 */
package com.jalviria.fromfleetcloud.video;

import android.util.Log;

public class FleetLive {

    private String sVehicleID = "", sServerIP = "";
    public String sServerAccount = "";
    private String sServerPassword = "";
    private int iChannel = 0;
    private int iServerPort = 0;

    private GetCloudVideoThread thread = null;
    /**
     * Volatile, because the polling loops in start() and getVideoImage() must see writes made by
     * stop() or setImageDataIsReady from other threads.
     */
    private volatile boolean bImageDataIsReady = false;

    private int[] iImageData = null ;
    private volatile boolean bIsRunning = true;
    /**
     * Slot 0 is the start status, where "N" means no result yet; slots 1 and 2 hold width and
     * height as decimal strings.
     */
    private String[] start_WH_Flag = new String[3];
    private String Base64AccPass = "";
    private String sFleetFuncType = "";

    public FleetLive(String sVehicleID, int iChannel , String sServerIP, String sServerAccount, String sServerPassword , String sFleetFuncType)
    {

        this.sVehicleID = sVehicleID;
        this.sServerIP = sServerIP;
        this.sServerAccount = sServerAccount;
        this.sServerPassword = sServerPassword;
        this.iChannel = iChannel;
        // The port is fixed here and is not taken from the constructor arguments.
        this.iServerPort = 8899;
        this.start_WH_Flag[0] = "N";
        this.start_WH_Flag[1] = "0";
        this.start_WH_Flag[2] = "0";
        this.iImageData = null;
        this.sFleetFuncType = sFleetFuncType;
    }

    public void setImageDataIsReady(int[] iImageData , boolean bImageDataIsReady)
    {
        this.iImageData = iImageData;
        this.bImageDataIsReady = bImageDataIsReady;
    }

    public void stop()
    {
        // This is cleared before the thread is touched, so a start() or getVideoImage() waiting on
        // another thread stops looping.
        bIsRunning = false;

        if(thread != null)
        {
            try{
                thread.SetRunning(false);
                // The pause gives the thread time to see SetRunning(false) before it is
                // interrupted.
                Thread.sleep(100);
                thread.interrupt();
                thread = null;
            }
            catch (Exception ex)
            {

            }

        }

    }

    public int[] start()
    {

        Log.d("fuhoStreamer", "start-1");
        int[] iImageSize = null;
        try
        {
            bIsRunning = true;

            // With no vehicle or server, nothing is started and the caller gets null.
            if(sVehicleID == null || sVehicleID.equals("") || sServerIP== null || sServerIP.equals(""))
                return null;

            if(thread != null)
            {
                try{
                    thread.SetRunning(false);
                    Thread.sleep(100);
                    thread.interrupt();
                    thread = null;
                }
                catch (Exception ex)
                {
                    ex.getStackTrace();
                }
            }
            // The slots are reset so that a result left by an earlier run is not read as this
            // run's result.
            start_WH_Flag[0] = "N";
            start_WH_Flag[1] = "0";
            start_WH_Flag[2] = "0";
            thread = new GetCloudVideoThread(this,
                                                sVehicleID,
                                                iChannel,
                                                sServerIP,
                                                iServerPort,
                                                sServerAccount,
                                                sServerPassword,
                                                start_WH_Flag,
                                                sFleetFuncType);
            // This thread gets the start_WH_Flag array itself, so the wait loop below polls it
            // until slot 0 is no longer "N"; stop() or the end of the thread also ends that wait.
            thread.start();

            // wait until the thread reports its start result
            while( start_WH_Flag[0].equals("N") && bIsRunning == true && thread.isAlive())
            {
                Thread.sleep(50);
            }
            // Flags "Y","640","480" give {640, 480}, while a "0" in either size slot gives null.
            // Non-numeric text throws and is caught below, which also yields null.
            if(Integer.valueOf(start_WH_Flag[1])>0 && Integer.valueOf(start_WH_Flag[2])>0 )
            {
                iImageSize = new int[2];
                iImageSize[0] = Integer.valueOf(start_WH_Flag[1]);
                iImageSize[1] = Integer.valueOf(start_WH_Flag[2]);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return iImageSize;
    }



    public int[] getVideoImage() {

        int iCount = 0;

        if(thread!= null)
        {
            // The flag is cleared before the request, so that an earlier frame's ready flag is not
            // taken as the new frame.
            bImageDataIsReady = false;
            thread.setbIsOutputImageData(true);

            while (bIsRunning == true)
            {
                if( bImageDataIsReady == true )
                {
                    iCount = 0;
                    break;
                }

                try {
                    Thread.sleep(10);
                    iCount++;
                    // After about 2000 sleeps of 10 ms, roughly 20 seconds, it gives up and
                    // returns null.
                    if (iCount > 2000) {
                        System.out.println("getVideoImage:iCount > 2000");
                        iImageData = null;
                        break;
                    }
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }
        }
        Log.d("fuhoStreamer", "getVideoImage - Retry : " + Integer.toString(iCount));
        Log.d("fuhoStreamer", "getVideoImage - Int array len : " + Integer.toString(iImageData == null ? 0 : iImageData.length));
        // If the thread is null or bIsRunning was already false, this returns whatever array was
        // stored last.
        return iImageData;
    }


}
