package quiz.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * A bank file: with Java serialization, the format ("1_2" or "1_3"), the init data (the bytes of
 * the bank's info image, or null) and the Bank.
 */
public class BankStore {
	private final String format;
	private final Object initdata;
	private volatile Bank bank;

	private BankStore(String format, Object initdata) {
		this.format = format;
		this.initdata = initdata;
	}
	public Bank getBank() {
		return bank;
	}
	public Object getInitdata() {
		return initdata;
	}

	public static void save(Bank bank, String path, String format) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
		try {
			// The order format, init data, bank must match the reads in load.
			out.writeObject(format);
			// The image bytes go before the bank, so load can return them without reading the
			// whole bank.
			ImageInfo img = bank.getImgs().get(bank.getMetaData().getImageid());
			out.writeObject(img == null ? null : img.getData());
			out.writeObject(bank);
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the format and init data at once. With a listener the Bank is read on a background
	 * thread that reports the percentage of the file read and calls done once, with no bank when
	 * it cannot be read; without one it is read before this returns.
	 */
	public static BankStore load(String path, final LoadListener listener) throws Exception {
		// Used only for the percentage. A length of 0 is treated as 1 so the division never fails.
		final long length = new File(path).length();
		InputStream counting = new FilterInputStream(new FileInputStream(path)) {
			long read = 0;
			int percent = -1;
			public int read() throws IOException {
				int b = super.read();
				if(b != -1) counted(1);
				return b;
			}
			public int read(byte[] buf, int off, int len) throws IOException {
				int n = super.read(buf, off, len);
				if(n > 0) counted(n);
				return n;
			}
			private void counted(int n) {
				read += n;
				// For example, 5,000 of 20,000 bytes read gives 25.
				int p = (int)(read * 100 / Math.max(length, 1));
				// Reports only when the whole percentage changes. Since it only grows, each value
				// is reported at most once.
				if(listener != null && p != percent) {
					percent = p;
					listener.progressed(p);
				}
			}
		};
		final ObjectInputStream in;
		final BankStore bs;
		try {
			in = new ObjectInputStream(new BufferedInputStream(counting));
			Object format = in.readObject();
			// Any other format is refused before the rest of the file is read.
			if(!"1_2".equals(format) && !"1_3".equals(format)) {
				in.close();
				throw new IOException("Unknown bank file format " + format + " in " + path);
			}
			bs = new BankStore((String)format, in.readObject());
		} catch(StreamCorruptedException e) {
			counting.close();
			throw new IOException(path + " is not a bank file", e);
		}
		if(listener == null) {
			try {
				bs.bank = (Bank)in.readObject();
			} finally {
				in.close();
			}
			return bs;
		}
		// The stream stays open for this thread. done is called after the read even when it fails,
		// and the bank is then null.
		new Thread() {
			public void run() {
				try {
					bs.bank = (Bank)in.readObject();
					in.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
				listener.done(bs);
			}
		}.start();
		// Returns at once. The bank is set later, before done is called.
		return bs;
	}
}
