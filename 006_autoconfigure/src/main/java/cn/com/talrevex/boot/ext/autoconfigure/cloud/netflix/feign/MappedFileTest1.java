package cn.com.talrevex.boot.ext.autoconfigure.cloud.netflix.feign;

import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MappedFileTest1 {
	
	private static final byte[] bs = "11:03:39.929 [main] DEBUG io.netty.util.Recycler - -Dio.netty.recycler.maxCapacity.default: 26214411:03:39.929 [main] DEBUG io.netty.util.Recycler - -Dio.netty.recycler.maxCapacity.default: 26214411:03:39.929 [main] DEBUG io.netty.util.Recycler - -Dio.netty.recycler.maxCapacity.default: 262144\n".getBytes();
	
	private static final ExecutorService es = Executors.newFixedThreadPool(10);
	
	private static FileChannel fileChannel;
	
	/**
	 * Offset inside the mapped slice where the next buffer write starts; it grows by bs.length on
	 * each call and is never reset.
	 */
	private static int pos;

	public static void main(String[] args) throws IOException, InterruptedException {
		Hashing.sha1().hashBytes(bs).toString();
		fileChannel = new RandomAccessFile("/Volumes/U-DISK/big.txt", "rw").getChannel();
		final MappedByteBuffer bigOut = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, 209715200l);
		// This local array shadows the static line bytes: 188743680 bytes of 1 are copied from
		// offset 0, leaving the last 20 MiB of the 209715200-byte mapping untouched.
		byte[] bs = new byte[188743680];
		Arrays.fill(bs, (byte)1);
		bigOut.put(bs);
		bs = null;
		Thread bigThread = new Thread() {
			public void run() {
				try {
					// The delay lets the big force run while the timed small writes are under way.
					Thread.sleep(2000l);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				bigOut.force();
			};
		};
		bigThread.start();
		
		// The mapping stays valid once its channel is closed.
		fileChannel.close();
		String file = "/Volumes/U-DISK/b.txt";
		fileChannel = new RandomAccessFile(file, "rw").getChannel();
		final MappedByteBuffer out = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, 1024 * 1024);
		long[] times = new long[1000];
		for (int i = 0; i < times.length; i++) {
			Thread.sleep(5);
			times[i] = write(out);
		}
		long total = 0, max = 0;
		long total90 = 0;
		long total99 = 0;
		
		Arrays.sort(times);
		int i = 0;
		for (long t : times) {
			total += t;
			max = Math.max(t, max);
			// After the ascending sort, indices below 900 are the fastest 90%, whose total the
			// "90:" line below divides by 900.0.
			if(i < times.length * 0.9) {
				total90 += t;
			}
			// Likewise, indices below 990 are the fastest 99%, matching the divisor 990.0 below.
			if(i < times.length * 0.99) {
				total99 += t;
			}
			i++;
		}
		System.out.println("avg:" + (total * 1.0 / times.length));
		System.out.println("90:" + (total90 * 1.0 / (times.length * 0.9)));
		System.out.println("99:" + (total99 * 1.0 / (times.length * 0.99)));
		System.out.println("max:" + (max));
		fileChannel.close();
		es.shutdown();
	}

	private static long write(OutputStream out) throws IOException {
		long start = System.nanoTime();
		out.write(bs);
		forceAsync(out);
		start = System.nanoTime() - start;
		System.out.println(start);
		return start;
	}

	private static long write(RandomAccessFile out) throws IOException {
		long start = System.nanoTime();
		out.write(bs);
		forceAsync(out);
		start = System.nanoTime() - start;
		System.out.println(start);
		return start;
	}

	private static long write(final MappedByteBuffer out) throws IOException {
		System.out.println("fileChannel pos:" + fileChannel.position() + "," + out.position());
		long start = System.nanoTime();
		// The slice starts at out's position, which this method never moves, so pos alone picks
		// the write offset.
		ByteBuffer nb = out.slice();
		nb.position(pos);
		nb.put(bs);
		pos += bs.length;
		forceAsync(out);
		start = System.nanoTime() - start;
		System.out.println(start);
		return start;
	}

	/**
	 * Types are tested in the order shown, so a MappedByteBuffer is forced rather than treated
	 * otherwise; failures are only printed, and the caller never waits for the task.
	 */
	private static void forceAsync(final Object out) throws IOException {
		es.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (out instanceof RandomAccessFile) {
						((RandomAccessFile) out).getFD().sync();
					} else if (out instanceof FileChannel) {
						((FileChannel) out).force(true);
					} else if (out instanceof MappedByteBuffer) {
						((MappedByteBuffer) out).force();
					} else if (out instanceof OutputStream) {
						((OutputStream) out).flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
