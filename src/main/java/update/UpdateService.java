package update;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalvevex.visu.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends a firmware image to the machine over its own RFCOMM socket (serial-port UUID) and reports
 * to the activity's handler.
 *
 * Byte format, panel to machine:
 *   'Q'                                 status request, sent every 200 ms until the start is acknowledged
 *   'S' rev4 countHi countLo            start; rev4 is 1 for the unitControlRev4 data handling, else 0
 *   'B' seqHi seqLo data[BLOCK_SIZE]    block seq (0 .. count-1); the last block is padded with 0xFF
 * machine to panel:
 *   'E' status                          status bits; bit 0 = emergency stop engaged (start allowed)
 *   'A' seqHi seqLo                     block seq received
 *   'D'                                 update done
 *
 * Handler messages: 1 state (arg1 1 connecting, 2 connected), 2 Bundle "device_name", 4 arg1 = block
 * count, arg2 = 0, 5 arg1 = status bits, arg2 = blocks remaining, 6 all sent, 7 done, 8 timeout,
 * 9 connection failed or lost. Nothing is posted after shutdown().
 */
public class UpdateService {

	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final int BLOCK_SIZE = 64;
	public static final int POLL_MS = 200;
	public static final int ACK_TIMEOUT_MS = 5000;

	public final Context context;
	public final Handler handler;
	public final int firmwareVersion;
	public final boolean unitControlRev4;

	public volatile boolean ackFlag = false;
	public volatile boolean stopped = false;
	public volatile int machineStatus = 0;
	public volatile int remaining = 0;
	public BluetoothSocket socket = null;
	public Thread worker = null;
	public final LinkedBlockingQueue<Integer> acks = new LinkedBlockingQueue<Integer>();

	public UpdateService(Context context, Handler handler, int firmwareVersion, boolean unitControlRev4) {
		this.context = context;
		this.handler = handler;
		this.firmwareVersion = firmwareVersion;
		this.unitControlRev4 = unitControlRev4;
	}

	public boolean hasAckFlag() {
		return ackFlag;
	}

	public void signalAck() {
		ackFlag = true;
	}

	/**
	 * The machine's serial port takes the one RFCOMM socket kind (createRfcommSocketToServiceRecord),
	 * whatever secure says.
	 */
	public synchronized void connect(final BluetoothDevice device, boolean secure) {
		post(1, 1, 0);
		worker = new Thread() {
			public void run() {
				runUpdate(device);
			}
		};
		worker.start();
	}

	public void shutdown() {
		synchronized (this) {
			stopped = true;
			for (int what = 1; what <= 9; what++) {
				handler.removeMessages(what);
			}
		}
		if (worker != null) worker.interrupt();
		closeSocket();
	}

	public synchronized void post(int what, int arg1, int arg2) {
		if (!stopped) handler.obtainMessage(what, arg1, arg2).sendToTarget();
	}

	public synchronized void postName(String name) {
		if (stopped) return;
		Message msg = handler.obtainMessage(2);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", name);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public void closeSocket() {
		BluetoothSocket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
	}

	public byte[] readImage() throws IOException {
		int id = (firmwareVersion == 256) ? R.raw.firmware_2_195 : R.raw.firmware_3_195;
		InputStream in = context.getResources().openRawResource(id);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public void runUpdate(BluetoothDevice device) {
		byte[] image;
		OutputStream out;
		try {
			image = readImage();
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			if (stopped) return;
			socket.connect();
			out = socket.getOutputStream();
			startReader(socket.getInputStream());
		} catch (IOException e) {
			closeSocket();
			post(9, 0, 0);
			return;
		}
		int count = (image.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
		remaining = count;
		post(1, 2, 0);
		postName(device.getName());
		post(4, count, 0);
		try {
			while (!ackFlag) {
				out.write('Q');
				out.flush();
				Thread.sleep(POLL_MS);
			}
			out.write(new byte[] { 'S', (byte) (unitControlRev4 ? 1 : 0), (byte) (count >> 8), (byte) count });
			for (int seq = 0; seq < count; seq++) {
				byte[] frame = new byte[3 + BLOCK_SIZE];
				frame[0] = 'B';
				frame[1] = (byte) (seq >> 8);
				frame[2] = (byte) seq;
				for (int i = 0; i < BLOCK_SIZE; i++) {
					int at = seq * BLOCK_SIZE + i;
					frame[3 + i] = at < image.length ? image[at] : (byte) 0xFF;
				}
				out.write(frame);
				out.flush();
				Integer acked;
				do {
					acked = acks.poll(ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				} while (acked != null && acked.intValue() != seq);
				if (acked == null) {
					post(8, 0, 0);
					return;
				}
				remaining = count - seq - 1;
				post(5, machineStatus, remaining);
			}
			post(6, 0, 0);
		} catch (IOException e) {
			post(9, 0, 0);
		} catch (InterruptedException e) {
			// shut down
		}
	}

	public void startReader(final InputStream in) {
		Thread reader = new Thread() {
			public void run() {
				try {
					int type;
					while ((type = in.read()) >= 0) {
						if (type == 'E') {
							machineStatus = readByte(in);
							if (!ackFlag) post(5, machineStatus, remaining);
						} else if (type == 'A') {
							acks.add((readByte(in) << 8) | readByte(in));
						} else if (type == 'D') {
							post(7, 0, 0);
						}
					}
				} catch (IOException e) {
					// lost, as below
				}
				post(9, 0, 0);
			}
		};
		reader.start();
	}

	public static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new IOException("connection closed");
		return b;
	}
}
