/*
 * Streams live H.264 video from a fleet server over TCP on its own thread, and on request turns
 * one decoded picture into ARGB pixels for the FleetLive object. The constructor sets up an FFmpeg
 * H.264 decoder through JavaCV. run then sends a fixed-layout live request and reads a stream of
 * typed, length-prefixed audio and video packets. The first video packet whose first NAL unit is
 * an SPS fixes the picture size; this resizes the decoder context, rebuilds the RGB scaler and is
 * written into the caller's start_WH_Flag array. From then on each complete video packet is
 * decoded, and when another thread has set bIsOutputImageData, the next finished picture is handed
 * to setImageDataIsReady. The session ends on SetRunning(false), end of stream or any exception,
 * and then the socket is closed and the native decoder objects are freed.
 */
package com.jalviria.fromfleetcloud.video;

import android.util.Log;

import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacpp.PointerPointer;
import com.googlecode.javacv.cpp.avcodec;
import com.googlecode.javacv.cpp.avformat;
import com.googlecode.javacv.cpp.avutil;
import com.googlecode.javacv.cpp.swscale;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

public class GetCloudVideoThread extends Thread {

	/**
	 * Cleared by SetRunning(false) from another thread and checked before each packet type byte is
	 * read, so a blocked read can delay the stop by up to the 30-second read timeout.
	 */
	private volatile boolean m_running = true;
	private final int FIND_00dcH264_01dcH264 = 2;
	private final int RECONNECT = 100;
	private final int FIND_FRAME_LEN = 101;

	private static final int TXSERVICE_SMALL_TXTSIZ = 32;
	private static final int TXSERVICE_LARGE_TXTSIZ = 64;
	private static final String TXSERVICE_TAG = "3GTX";
	private static final String TXSERVICE_VERSION = "V100";
	private static final int TXService_Type_AppLogin = 2;
	private static final int TXVideo_H264_PVOP = 3;
	private static final String FLEET_VERSION = "001";

	final int FIND_HEADER = 201;
	final int FIND_DATA = 202;

	final int FIND_IPCAM_BOUNDARY_STR = 301;
	final int FIND_IPCAM_BOUNDARY = 302;
	final int FIND_IPCAM_FRAME_SIZE = 303;
	final int FIND_IPCAM_FRAME = 304;

	final int FIND_NVR_BOUNDARY_STR = 401;
	final int FIND_NVR_BOUNDARY = 402;
	final int FIND_NVR_FRAME_SIZE = 403;
	final int FIND_NVR_FRAME = 404;

	private int state = FIND_00dcH264_01dcH264;
	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;

	private avcodec.AVFrame avFrame = null;
	private avcodec.AVCodecContext avCodecContext = null;
	private avcodec.AVPicture avPicture = null;
	private swscale.SwsContext img_convert_ctx;
	private boolean initAV = false;
	private avformat.AVFormatContext avFormatContext = null;
	private int outputWidth = 0;
	private int outputHeight = 0;

	private int frameResolution = 0;

	private String sVehicleID = "";
	private String sServerIP = "";
	private String sServerAccount = "";
	private String sServerPassword = "";
	private int iChannel = 0;
	private int iServerPort = 0;

	/**
	 * One-shot request flag shared with other threads: a caller sets it, and the stream loop
	 * clears it once it has delivered a finished picture.
	 */
	private volatile boolean bIsOutputImageData = false;
	public boolean isbIsOutputImageData() {
		return bIsOutputImageData;
	}

	public void setbIsOutputImageData(boolean bIsOutputImageData) {
		this.bIsOutputImageData = bIsOutputImageData;
	}

	private FleetLive fleetLive = null;

	private boolean bIsStarted = false;
	/**
	 * Array owned by the caller and filled in place: index 1 gets the width, index 2 the height,
	 * and index 0 becomes "Y" once the size is known. It must have at least three elements.
	 */
	private String[] start_WH_Flag = null;

	private String sFuncType = "";

	public GetCloudVideoThread(FleetLive fleetLive, String vehicleId, int channel,
			String serverIP, int serverPort, String serverAccount,
			String serverPassword, String[] startWHFlag, String type) {
		sVehicleID = vehicleId;
		sServerIP = serverIP;
		sServerAccount = serverAccount;
		sServerPassword = serverPassword;
		iChannel = channel;
		iServerPort = serverPort;
		this.fleetLive = fleetLive;
		start_WH_Flag = startWHFlag;
		sFuncType = type;
		// The decoder is built here on the creating thread, before start, so run always finds the
		// codec context and picture objects in place.
		initAV = initAV();
	}

	/**
	 * Returns false at the first step that fails, leaving the fields after that step null. On
	 * success the context holds a 352x288 default size, which the SPS later replaces.
	 */
	private boolean initAV() {
		avformat.av_register_all();
		avcodec.AVCodec vcodec = avcodec.avcodec_find_decoder(28); // CODEC_ID_H264
		if (vcodec == null) {
			return false;
		}
		avCodecContext = avcodec.avcodec_alloc_context2(0);
		if (avCodecContext == null) {
			return false;
		}
		avFrame = avcodec.avcodec_alloc_frame();
		if (avFrame == null) {
			return false;
		}
		// The codec is opened before the size is set, and the size is set again later through
		// setAvCodecContextWH once the stream reports its real dimensions.
		if (avcodec.avcodec_open(avCodecContext, vcodec) < 0) {
			return false;
		}

		avCodecContext.width(352);
		avCodecContext.height(288);
		avCodecContext.pix_fmt(0);
		// The output size mirrors the decoded size, so the scaler built from these values changes
		// only the pixel format, not the dimensions.
		outputWidth = avCodecContext.width();
		outputHeight = avCodecContext.height();
		// Only the Java-side struct is created here; setupScaler allocates its pixel buffer once
		// the size is known.
		avPicture = new avcodec.AVPicture();
		Log.d("fuhoStreamer", "initAV OK");
		return true;
	}

	public void SetRunning(boolean running) {
		m_running = running;
	}

	@Override
	public void run() {
		// Only type "L" starts a session; any other type ends the thread at once without opening a
		// socket.
		if (sFuncType.equals("L")) {
			runFleetLive(sServerIP, iServerPort, iChannel, sVehicleID);
		}

	}

	private byte[] toByteArray2(int x) {
		byte res[] = new byte[4];
		for (int i = 3; i >= 0; i--) {
			res[i] = (byte) (x >>> (3 * 8));
			x <<= 8;
		}
		return res;
	}

	private int toInt2(byte bytes[]) {
		int res = 0;
		for (int i = 3; i >= 0; i--)
			res = (res << 8) | (0xff & bytes[i]);
		return res;
	}

	private byte[] InitRequest_FleetLive(int ch, String user, String passwd,
			String simno) {
		byte[] data = new byte[500];
		for (int i = 0; i < 500; i++)
			data[i] = 0;
		int pos = 0;

		System.arraycopy(FLEET_VERSION.getBytes(), 0, data, pos,
				FLEET_VERSION.getBytes().length);
		pos += FLEET_VERSION.getBytes().length;
		System.arraycopy(simno.getBytes(), 0, data, pos, simno.getBytes().length);
		pos += TXSERVICE_SMALL_TXTSIZ;

		String sCH = Integer.toString(ch);
		if (sCH.length() == 1)
			sCH = "0" + sCH;
		System.arraycopy(sCH.getBytes(), 0, data, pos, 2);
		pos += 2;
		String sType = "L";
		System.arraycopy(sType.getBytes(), 0, data, pos, 1);
		pos += 1;

		return data;
	}

	/**
	 * Request layout, in order: 3-byte version, 32-byte ID, 2-digit channel, type "L", then 14,
	 * 14, 1, 1, 3 and 10 zero bytes, which makes 81 bytes in all. Response layout: 4-byte header,
	 * 4-byte length, 10-byte device info, then packets of type byte, 4-byte little-endian length,
	 * 4-byte time, 10 reserve bytes and payload.
	 */
	private void runFleetLive(String serverIP, int serverPort, int channel,
			String vehicleID) {
		Log.d("fuhoStreamer", "runFleetLive " + serverIP + " "
				+ Integer.toString(serverPort) + " " + Integer.toString(channel)
				+ " " + vehicleID);
		String ch = Integer.toString(channel);
		String type = "L";
		byte[] header = new byte[4];
		byte[] bType;
		byte[] bReserve;
		byte[] bVersion;
		byte[] bDeviceID;
		byte[] bTmpDeviceID;
		byte[] bPBStartTime;
		byte[] bPBEndTime;
		byte[] bPBType;
		byte[] bSpeedType;
		byte[] bCustSpeed;
		byte[] bDeviceInfo;
		String strType = "";
		byte[] bTime;
		byte[] bFrameReserve;
		byte[] frameData;
		int w = 0;
		int h = 0;
		try {
			clientSocket = new Socket();
			// A read that blocks longer than this throws a SocketTimeoutException, and that ends
			// the session through the catch below.
			clientSocket.setSoTimeout(30 * 1000); // read timeout 30 seconds
			clientSocket.connect(new InetSocketAddress(serverIP, serverPort), 5000); // connect timeout 5 seconds

			this.is = clientSocket.getInputStream();
			os = clientSocket.getOutputStream();
			// send version number
			bVersion = FLEET_VERSION.getBytes(); // 3 bytes
			os.write(bVersion);
			// send deviceID
			bTmpDeviceID = vehicleID.getBytes(); // VehicleID
			// The ID is zero-padded into a fixed 32-byte field. An ID longer than 32 bytes makes
			// the copy loop throw, which ends the session.
			bDeviceID = new byte[32];
			for (int i = 0; i < 32; i++) {
				bDeviceID[i] = 0;
			}
			for (int i = 0; i < bTmpDeviceID.length; i++) {
				bDeviceID[i] = bTmpDeviceID[i]; // VehicleID assign to bDeviceID
			}
			os.write(bDeviceID);
			// send channel
			if (ch.trim().length() == 1) {
				ch = "0" + ch.trim();
			}
			os.write(ch.getBytes());
			// send type("L")
			os.write(type.getBytes());
			// the playback fields below are sent zeroed
			// send reserve (playback start time, 14 bytes)
			bPBStartTime = new byte[14];
			for (int i = 0; i < 14; i++) {
				bPBStartTime[i] = 0;
			}
			os.write(bPBStartTime);
			// send reserve (playback end time, 14 bytes)
			bPBEndTime = new byte[14];
			for (int i = 0; i < 14; i++) {
				bPBEndTime[i] = 0;
			}
			os.write(bPBEndTime);
			// send reserve (playback type)
			bPBType = new byte[1];
			bPBType[0] = 0;
			os.write(bPBType);
			// send reserve (playback speed type)
			bSpeedType = new byte[1];
			bSpeedType[0] = 0;
			os.write(bSpeedType);
			// send reserve (custom playback speed)
			bCustSpeed = new byte[3];
			for (int i = 0; i < 3; i++) {
				bCustSpeed[i] = 0;
			}
			os.write(bCustSpeed);
			// send reserve
			bReserve = new byte[10];
			for (int i = 0; i < 10; i++) {
				bReserve[i] = 0;
			}
			os.write(bReserve);
			// The whole request is pushed out before anything is read, because the server answers
			// only after the full 81 bytes.
			os.flush();

			byte[] resp = new byte[4];
			bType = new byte[1];
			int read = readFully(resp);
			// Nothing is streamed unless exactly four bytes arrive and they match header;
			// otherwise the method falls through to close and free.
			if (read == 4 && Arrays.equals(resp, header)) {
				// receive datalength
				read = readFully(resp);
				// receive device info
				bDeviceInfo = new byte[10];
				read = readFully(bDeviceInfo);
				while (m_running == true) {
					// receive type(V:video,A:audio)
					read = is.read(bType);
					if (read == 1) {
						strType = new String(bType);
						if (strType.equalsIgnoreCase("A")
								|| strType.equalsIgnoreCase("V")) {
							// receive datalength
							read = readFully(resp);
							if (read == 4) {
								// Little-endian, e.g. bytes 10 27 00 00 (hex) give 0x2710 = 10000
								// payload bytes.
								int size = byteArrayToInt_little_endian(resp);
								Log.d("fuhoStreamer",
										"runFleetLive - len : "
												+ Integer.toString(size));
								// A length with the top bit set comes out negative, and the
								// session ends instead of allocating.
								if (size < 0) {
									break;
								}
								// receive datatime
								bTime = new byte[4];
								read = readFully(bTime);
								// receive reserve
								bFrameReserve = new byte[10];
								read = readFully(bFrameReserve);
								// receive data
								// the buffer grows as the data arrives
								frameData = new byte[Math.min(size, 64 * 1024)];
								int len = 0;
								int left = size;
								int offset = 0;
								while (left > 0 && len >= 0) {
									// The buffer only grows when it is full, so each read asks for
									// at most the free space left and never past size.
									if (offset == frameData.length) {
										frameData = Arrays.copyOf(frameData,
												(int) Math.min(size,
														2L * frameData.length));
									}
									// A return of -1 ends the loop early with offset below size,
									// so the partial packet is dropped by the check below.
									len = is.read(frameData, offset,
											Math.min(left, frameData.length
													- offset));
									if (len > 0) {
										left -= len;
										offset += len;
									}
								}
								// Only a fully received payload is used; audio payloads are read
								// so the stream stays aligned, but are only logged.
								if (offset == size) {
									if (strType.equalsIgnoreCase("A")) {
										Log.d("fuhoStreamer",
												"runFleetLive - Audio");
									} else {
										Log.d("fuhoStreamer",
												"runFleetLive - Video");
										// Until a size is known, each video packet is probed: only
										// its first NAL unit is checked, and only an SPS unit
										// yields a size.
										if (bIsStarted == false) {
											ByteBuffer bb = ByteBuffer
													.wrap(frameData);
											ByteBuffer _bb = H264Utils
													.nextNALUnit(bb);
											if (_bb != null) {
												NALUnit nu = NALUnit.read(_bb);
												if (nu.type.getValue() == NALUnitType.SPS.getValue()) {
													SeqParameterSet sps = SeqParameterSet
															.read(_bb);
													// Dimensions come from macroblock counts times 16,
													// e.g. pic_width_in_mbs_minus1 = 39 and
													// pic_height_in_map_units_minus1 = 29 give 640x480.
													w = (sps.pic_width_in_mbs_minus1 + 1) << 4;
													h = (sps.pic_height_in_map_units_minus1 + 1) << 4;
												}
											}

											// The decoder and scaler are rebuilt for the new size
											// before bIsStarted lets any packet reach UpdateFrame,
											// and the width and height are stored before index 0
											// is set to "Y".
											if (w > 0 && h > 0) {
												setAvCodecContextWH(w, h);
												start_WH_Flag[1] = String
														.valueOf(w);
												start_WH_Flag[2] = String
														.valueOf(h);
												start_WH_Flag[0] = "Y";
												bIsStarted = true;
												Thread.sleep(100);
											}

											Log.d("fuhoStreamer",
													"runFleetLive : "
															+ start_WH_Flag[1]
															+ "x"
															+ start_WH_Flag[2]);
										}

										// nothing is decoded before the SPS has set up the scaler
										if (bIsOutputImageData && bIsStarted) {
											int[] iImageData = UpdateFrame(frameData,
													offset);
											// a packet that completes no picture leaves the request open
											if (iImageData != null) {
												fleetLive.setImageDataIsReady(
														iImageData, true);
												bIsOutputImageData = false;
											}
										} else if (bIsStarted) {
											UpdateFrame(frameData, offset);
										}
									}
									// Pauses 10 ms after each complete packet, audio or video; a
									// dropped partial packet skips the pause.
									Thread.sleep(10);
								}
							} else {
								break;
							}
						}
					} else if (read < 0) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("fuhoStreamer", "runFleetLive - Exception");
		} finally {
			CloseConnection();
			Log.d("fuhoStreamer", "runFleetLive - CloseConnection");
		}
		// Runs only after the finally block has closed the connection, so the native decoder
		// objects are freed once the session has ended, whatever ended it.
		FreeAV();
		Log.d("fuhoStreamer", "runFleetLive - FreeAV");
	}

	// a field may arrive in more than one read; fewer bytes only at the end of the stream
	private int readFully(byte[] b) throws IOException {
		// n counts the bytes filled so far; the loop stops when b is full or a read returns no
		// bytes.
		int n = 0, len = 0;
		while (n < b.length && (len = is.read(b, n, b.length - n)) > 0)
			n += len;
		return n;
	}

	/**
	 * Masks each byte to 0-255 before shifting so sign extension cannot spread into the higher
	 * bytes.
	 */
	private int byteArrayToInt_little_endian(byte[] b) {
		return b[0] & 0xFF | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16
				| (b[3] & 0xFF) << 24;
	}

	private void runFleetLive0(String serverIP, int serverPort, int channel,
			String vehicleID) {
		int videoDataLen = 1024 * 128;
		byte videoData[] = new byte[videoDataLen];
		int len = -1;
		byte[] headerData = new byte[4];
		byte[] oneByte = new byte[1];
		byte[] fourBytes = new byte[4];
		byte[] tempBytes = new byte[50];
		int i = 0;
		int dataLength = 0;

		int lastSerialNo = 0;
		int w = 0;
		int h = 0;
		String sType = "";
		byte header[] = new byte[4];
		Log.d("fuhoStreamer", "runFleetLive");
		while (m_running == true) {
			try {
				if (clientSocket == null) {
					setupScaler();
					state = FIND_00dcH264_01dcH264;
					Log.d("fuhoStreamer", "runFleetLive - 1");
					clientSocket = new Socket(serverIP, serverPort);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();
					Log.d("fuhoStreamer", "runFleetLive - 2");
					byte cmd[] = InitRequest_FleetLive(channel, sServerAccount,
							sServerPassword, vehicleID);
					os.write(cmd);
					Log.d("fuhoStreamer", "runFleetLive - 3");
					Log.d("fuhoStreamer",
							"runFleetLive - 3- " + serverIP + " "
									+ serverPort + " " + Integer.toString(channel)
									+ " " + vehicleID);
				}
				switch (state) {

				case FIND_00dcH264_01dcH264:
					len = is.read(oneByte, 0, 1);
					if (len == 1) {
						Log.d("fuhoStreamer", "runFleetLive - 6");
						for (i = 0; i < headerData.length - 1; i++) {
							headerData[i] = headerData[i + 1];
						}
						Log.d("fuhoStreamer", "runFleetLive - 7");
						headerData[headerData.length - 1] = oneByte[0];

						Log.d("fuhoStreamer",
								"runFleetLive - 8 " + new String(headerData));
						if (Arrays.equals(headerData, header)) {
							Log.d("fuhoStreamer", "runFleetLive - 9");
							len = is.read(fourBytes, 0, 4); // datalength
							if (len < 0) {
								state = RECONNECT;
								break;
							}
							len = is.read(tempBytes, 0, 10);
							if (len < 0) {
								state = RECONNECT;
								break;
							}
							state = FIND_FRAME_LEN;
						}
					} else {
						if (len < 0) {
							state = RECONNECT;
							break;
						}
					}
					break;

				case FIND_FRAME_LEN:
					len = is.read(oneByte, 0, 1);
					if (len < 0) {
						state = RECONNECT;
						Log.d("fuhoStreamer", "runFleetLive - 11 -1");
						break;
					}
					sType = new String(oneByte);

					Log.d("fuhoStreamer", "runFleetLive - 12" + sType);
					if (!sType.equals("V") && !sType.equals("A")) {
						state = RECONNECT;
						break;
					}
					Log.d("fuhoStreamer", "runFleetLive - 13");
					len = is.read(fourBytes, 0, 4); // datalength
					if (len < 0) {
						state = RECONNECT;
						break;
					}

					dataLength = toInt2(fourBytes);

					len = is.read(fourBytes, 0, 4); // datatime
					if (len < 0) {
						state = RECONNECT;
						break;
					}
					len = is.read(tempBytes, 0, 10);
					if (len < 0) {
						state = RECONNECT;
						break;
					}

					int real_data_len = dataLength;
					int offset = 0;
					while (real_data_len > 0 && len >= 0) {
						len = is.read(videoData, offset, real_data_len);
						real_data_len -= len;
						offset += len;
					}
					Log.d("fuhoStreamer", "runFleetLive - 14");
					if (len < 0) {
						state = RECONNECT;
						break;
					}
					if (sType.equals("V")) {
						Log.d("fuhoStreamer", "runFleetLive - 15");
						if (offset > 0 && offset == dataLength) {
							if (bIsStarted == false) {
								ByteBuffer bb = ByteBuffer.wrap(videoData);
								ByteBuffer _bb = H264Utils.nextNALUnit(bb);
								if (_bb != null) {
									NALUnit nu = NALUnit.read(_bb);
									if (nu.type.getValue() == NALUnitType.SPS.getValue()) {
										SeqParameterSet sps = SeqParameterSet
												.read(_bb);
										w = (sps.pic_width_in_mbs_minus1 + 1) << 4;
										h = (sps.pic_height_in_map_units_minus1 + 1) << 4;
									}
								}

								if (w > 0 && h > 0) {
									setAvCodecContextWH(w, h);
									start_WH_Flag[0] = "Y";
									start_WH_Flag[1] = String.valueOf(w);
									start_WH_Flag[2] = String.valueOf(h);
									bIsStarted = true;
									Thread.sleep(100);
								}
							}

							while (m_running == true) {
								if (bIsOutputImageData) {
									fleetLive.setImageDataIsReady(
											UpdateFrame(videoData, offset),
											true);
									bIsOutputImageData = false;
									break;
								} else {
									Thread.sleep(20);
								}
							}
						}
					}
					break;

				default:
					CloseConnection();
					try {
						Thread.sleep(2000);
					} catch (Exception ee1) {
						ee1.printStackTrace();
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				CloseConnection();
				try {
					Thread.sleep(2000);
				} catch (Exception ee2) {
					ee2.printStackTrace();
				}
			}
		}
		CloseConnection();
		FreeAV();
	}

	/**
	 * Each stream and the socket are set to null after closing, so later calls skip what is
	 * already closed.
	 */
	private void CloseConnection() {
		try {
			if (is != null) {
				is.close();
				is = null;
			}
			if (os != null) {
				os.close();
				os = null;
			}
			if (clientSocket != null) {
				clientSocket.close();
				clientSocket = null;
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Releases in the reverse order of setup: scaler, RGB picture buffer, decoded frame, then the
	 * codec context, which is closed before it is freed.
	 */
	private void FreeAV() {
		swscale.sws_freeContext(img_convert_ctx);
		if (avPicture != null) {
			avcodec.avpicture_free(avPicture);
		}
		if (avFrame != null) {
			avutil.av_free(avFrame);
		}
		if (avCodecContext != null) {
			avcodec.avcodec_close(avCodecContext);
			avutil.av_free(avCodecContext);
		}
		if (avFormatContext != null) {
			avformat.av_close_input_file(avFormatContext);
		}
	}

	/**
	 * The previous RGB buffer and scaler are released first, so each size change leaves only one
	 * of each allocated.
	 */
	private void setupScaler() {
		avcodec.avpicture_free(avPicture);
		if (img_convert_ctx != null) {
			swscale.sws_freeContext(img_convert_ctx);
		}
		// pixel format 2 = RGB24
		avcodec.avpicture_alloc(avPicture, 2, outputWidth, outputHeight);
		int sws_flags = 1; // SWS_FAST_BILINEAR
		// Converts from the decoder's size and pixel format to RGB24 at the output size; since
		// setAvCodecContextWH makes both sizes equal, only the pixel format changes.
		img_convert_ctx = swscale.sws_getContext(avCodecContext.width(),
				avCodecContext.height(), avCodecContext.pix_fmt(),
				outputWidth, outputHeight, 2, sws_flags, null, null,
				null);
	}

	/**
	 * Decodes one packet of len bytes and returns its picture as ARGB ints, or null when no
	 * picture was finished or scaling threw.
	 */
	private int[] UpdateFrame(byte[] source, int len) {
		int[] iImageData = null;

		BytePointer d = new BytePointer(source);

		avcodec.AVPacket packet = new avcodec.AVPacket();

		avcodec.av_init_packet(packet);

		packet.data(d);
		packet.size(len);

		int[] frameFinished = new int[1];
		frameFinished[0] = 0;
		int offset = 0;
		// The decoder may take the packet in several parts, so after each call the data pointer
		// moves forward by the bytes it consumed and the size shrinks by the same amount, until
		// nothing is left or a call consumes nothing or fails.
		while (packet.size() > 0) {
			int readLen = avcodec.avcodec_decode_video2(avCodecContext, avFrame,
					frameFinished, packet);
			if (readLen <= 0) {
				break;
			}
			offset += readLen;
			packet.size(packet.size() - readLen);
			packet.data(d.position(offset));
		}
		// frameFinished holds the value set by the last decode call; zero means this packet
		// completed no picture.
		if (frameFinished[0] == 0) {
			return null;
		}

		int height;
		try {
			// Uses the decoded height so the whole frame is converted in one slice.
			height = avCodecContext.height(); // avCodecContext must not be Null
			swscale.sws_scale(img_convert_ctx, new PointerPointer(avFrame),
					avFrame.linesize(), 0, height, new PointerPointer(
							avPicture), avPicture.linesize());
			// Row stride times height, e.g. a stride of 1920 bytes at 480 rows copies 921600
			// bytes, which become 307200 pixels.
			int length = avPicture.linesize(0) * height;
			byte[] buffer = new byte[length];
			avPicture.data(0).get(buffer, 0, length);
			iImageData = convertByteToColor(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iImageData;
	}

	/**
	 * Returns null for an empty array; otherwise one pixel per three bytes, plus one more when the
	 * length is not a multiple of 3, e.g. 6 bytes give 2 pixels and 7 bytes give 3.
	 */
	private int[] convertByteToColor(byte[] data) {
		int size = data.length;
		if (size == 0) {
			return null;
		}

		// one extra pixel is needed when the length is not a multiple of 3
		boolean extraPixel = false;
		if (size % 3 != 0) {
			extraPixel = true;
		}
		// three bytes (RGB) make one int pixel
		int[] color = new int[(size / 3) + (extraPixel ? 1 : 0)];
		if (extraPixel == false) {
			for (int i = 0; i < color.length; i++) {
				int red = convertByteToInt(data[i * 3]);
				int green = convertByteToInt(data[i * 3 + 1]);
				int blue = convertByteToInt(data[i * 3 + 2]);
				// 0xFF000000 makes the pixel opaque
				color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
			}
		} else {
			for (int i = 0; i < color.length - 1; i++) {
				int red = convertByteToInt(data[i * 3]);
				int green = convertByteToInt(data[i * 3 + 1]);
				int blue = convertByteToInt(data[i * 3 + 2]);
				color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
			}
			color[color.length - 1] = 0xFF000000; // the last pixel is only padding
		}

		return color;
	}

	/**
	 * Rebuilds the unsigned value from the two nibbles, e.g. byte -1 gives 15 * 16 + 15 = 255, the
	 * same as masking with 0xFF.
	 */
	private int convertByteToInt(byte data) {
		int highBit = (data >> 4) & 0x0F;
		int lowBit = 0x0F & data;

		return highBit * 16 + lowBit;
	}

	private void setAvCodecContextWHForVDVR(int val) {
		try {
			switch (val) {
			case 1:// qcif
				setAvCodecContextWH(176, 144);
				break;
			case 3:
				setAvCodecContextWH(720, 288);
				break;
			case 4:// d1
				setAvCodecContextWH(720, 576);
				break;
			case 5:
				setAvCodecContextWH(320, 180);
				break;
			case 32:
				setAvCodecContextWH(320, 240);
				break;
			case 33:// vga
				setAvCodecContextWH(640, 480);
				break;
			case 34:// xga 1024x768
				setAvCodecContextWH(1024, 768);
				break;
			case 35:
				setAvCodecContextWH(1280, 1024);
				break;
			default:
				setAvCodecContextWH(352, 288);
				break;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	/**
	 * setupScaler reads both the codec context size and the output size, so it has to run last,
	 * after both have been updated.
	 */
	private void setAvCodecContextWH(int width, int height) {
		avCodecContext.width(width);
		avCodecContext.height(height);
		outputWidth = avCodecContext.width();
		outputHeight = avCodecContext.height();
		setupScaler();
	}

}
