package com.norbevia.mobile.jzlib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.norbevia.mobile.common.CompressionHelper;

import org.junit.jupiter.api.Test;

public class ZStreamTest {

	@Test
	public void compressedBytesInflateBackThroughZInputStream() throws Exception {
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ("prompt answers ".charAt(i % 15) + i / 1000);

		byte[] compressed = CompressionHelper.compress(data);
		assertArrayEquals(data, CompressionHelper.decompress(compressed));

		InputStream in = CompressionHelper.getDecompressionStream(new ByteArrayInputStream(compressed));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int count;
		while ((count = in.read(buffer, 0, buffer.length)) > 0)
			out.write(buffer, 0, count);
		assertArrayEquals(data, out.toByteArray());
	}
}
