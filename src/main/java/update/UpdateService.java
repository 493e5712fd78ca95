package update;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalvevex.visu.MachineLink;
import com.dalvevex.visu.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends a firmware image to the machine over its own RFCOMM socket (serial-port UUID) and reports
 * to the activity's handler.
 *
 * Byte format: one line of US-ASCII text ended by '\n' each way; the panel sends a request, the
 * machine answers it with one line.
 * <pre>
 * panel to machine                     machine answers
 * update=query                         update=status,bits    (bit 0 = emergency stop engaged: start allowed)
 *                                      update=done           (once all blocks are in and the update is done)
 * update=start,rev4,count              update=status,bits    (rev4 1 for the unitControlRev4 data handling, else 0)
 * update=block,seq,hex                 update=ack,seq        (seq 0 .. count-1; hex = BLOCK_SIZE bytes as two
 *                                                             hex digits each; the last block padded with FF)
 * </pre>
 * The panel asks every POLL_MS until the start is acknowledged by the user, then sends start and the
 * blocks, then asks until done. No answer within ANSWER_TIMEOUT_MS is a timeout.
 *
 * Handler messages: 1 state (arg1 1 connecting, 2 connected), 2 Bundle "device_name", 4 arg1 = block
 * count, arg2 = 0, 5 arg1 = status bits, arg2 = blocks remaining, 6 all sent, 7 done, 8 timeout,
 * 9 connection failed or lost. Nothing is posted after shutdown().
 */
public class UpdateService {

	public static final int BLOCK_SIZE = 64;
	public static final int POLL_MS = 200;
	public static final int ANSWER_TIMEOUT_MS = 5000;
	/** Put in the answer queue when the machine's end of the link is gone. */
	public static final String LOST = new String("connection lost");

	public final Context context;
	public final Handler handler;
	public final int firmwareVersion;
	public final boolean unitControlRev4;

	public volatile boolean ackFlag = false;
	public volatile boolean stopped = false;
	public volatile BluetoothSocket socket = null;
	public Thread worker = null;
	public final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();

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
		worker = new Thread("UpdateService") {
			public void run() {
				runUpdate(device);
			}
		};
		worker.setDaemon(true);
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

	/** The image of the line the activity names: 2.195 for flash capability 256, else 3.195. */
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
			socket = device.createRfcommSocketToServiceRecord(MachineLink.SERIAL_PORT_UUID);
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
		post(1, 2, 0);
		postName(device.getName());
		post(4, count, 0);
		try {
			int status = 0;
			while (!ackFlag) {
				status = statusOf(ask(out, "update=query"));
				post(5, status, count);
				Thread.sleep(POLL_MS);
			}
			status = statusOf(ask(out, "update=start," + (unitControlRev4 ? 1 : 0) + "," + count));
			for (int seq = 0; seq < count; seq++) {
				StringBuilder line = new StringBuilder("update=block," + seq + ",");
				for (int i = 0; i < BLOCK_SIZE; i++) {
					int at = seq * BLOCK_SIZE + i;
					line.append(String.format("%02X", at < image.length ? image[at] & 0xFF : 0xFF));
				}
				if (!ask(out, line.toString()).equals("update=ack," + seq)) throw new IOException("block " + seq + " not acknowledged");
				post(5, status, count - seq - 1);
			}
			post(6, 0, 0);
			while (!ask(out, "update=query").equals("update=done")) {
				Thread.sleep(POLL_MS);
			}
			post(7, 0, 0);
		} catch (TimeoutIOException e) {
			post(8, 0, 0);
		} catch (IOException e) {
			post(9, 0, 0);
		} catch (InterruptedException e) {
			// shut down
		}
	}

	/** Thrown when the machine does not answer in time. */
	public static class TimeoutIOException extends IOException {
		public TimeoutIOException() {
			super("no answer");
		}
	}

	/** Sends one request line and returns the machine's answer line. */
	public String ask(OutputStream out, String request) throws IOException, InterruptedException {
		out.write((request + "\n").getBytes("US-ASCII"));
		out.flush();
		String answer = answers.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		if (answer == null) throw new TimeoutIOException();
		if (answer == LOST) throw new IOException("connection lost");
		return answer.trim();
	}

	public static int statusOf(String answer) throws IOException {
		if (!answer.startsWith("update=status,")) throw new IOException("unexpected answer: " + answer);
		try {
			return Integer.parseInt(answer.substring("update=status,".length()));
		} catch (NumberFormatException e) {
			throw new IOException("unexpected answer: " + answer);
		}
	}

	public void startReader(final InputStream in) {
		Thread reader = new Thread("UpdateService reader") {
			public void run() {
				MachineLink.readLines(in, answers);
				answers.add(LOST);
			}
		};
		reader.setDaemon(true);
		reader.start();
	}
}
