/*
 * Tests UberRunner.unzip directly on small archives made in a fresh temporary folder. The cases
 * are an ordinary archive filtered by a name predicate, an entry whose path climbs out of the
 * destination, and archives that break the file count, entry size or inflate ratio limits. The
 * limits are static settings on UberRunner, so each test that changes them relies on restoreLimits
 * to put them back.
 */
package com.zenriza.engine.uberbuilder.executor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UberRunnerUnzipTest {

	/**
	 * Not static, so each test gets a fresh folder.
	 */
	@TempDir
	Path dir;

	static final byte[] NUMBERS = numbers();

	static byte[] numbers() {
		StringBuilder buf = new StringBuilder();
		for (int i = 1; i <= 5000; i++) {
			buf.append(i).append('\n');
		}
		return buf.toString().getBytes();
	}

	/**
	 * Writes deflated entries with their sizes in the local header, as the zip tool does, so that
	 * the compressed size is known while reading.
	 */
	Path zip(String... namesAndTexts) throws IOException {
		// Every call writes the same test.zip, so a returned path holds only the entries of the
		// latest call.
		Path zip = dir.resolve("test.zip");
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				byte[] data = namesAndTexts[i + 1].getBytes();
				Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
				deflater.setInput(data);
				deflater.finish();
				// A raw Deflater at default level, like the one ZipOutputStream uses by default,
				// gives the same compressed length. The buffer leaves 64 bytes over the input so
				// that one deflate call takes all output, even for short texts that grow.
				int compressedSize = deflater.deflate(new byte[data.length + 64]);
				deflater.end();
				CRC32 crc = new CRC32();
				crc.update(data);
				ZipEntry entry = new ZipEntry(namesAndTexts[i]);
				entry.setSize(data.length);
				entry.setCompressedSize(compressedSize);
				entry.setCrc(crc.getValue());
				// With size, compressed size and CRC all set, the stream writes them in the local
				// header. closeEntry throws a ZipException if they disagree with what it wrote.
				zos.putNextEntry(entry);
				zos.write(data);
				zos.closeEntry();
			}
		}
		return zip;
	}

	@AfterEach
	void restoreLimits() {
		UberRunner.setMaxFileCount(1500);
		UberRunner.setMaxEntrySize(4294967295L);
		UberRunner.setMinInflateRatio(0.01);
	}

	@Test
	void extractsTheAcceptedEntriesOfAnOrdinaryZip() throws IOException {
		Path out = dir.resolve("out");
		// Only names starting with runtime pass the predicate, so other.txt is skipped, while
		// runtime/a/b.txt shows that missing parent folders are made.
		new UberRunner().unzip(zip("runtime/numbers.txt", new String(NUMBERS), "runtime/a/b.txt", "b", "other.txt", "o"), out, name -> name.startsWith("runtime"));
		assertArrayEquals(NUMBERS, Files.readAllBytes(out.resolve("runtime/numbers.txt")));
		assertEquals("b", new String(Files.readAllBytes(out.resolve("runtime/a/b.txt"))));
		assertFalse(Files.exists(out.resolve("other.txt")));
	}

	@Test
	void refusesAnEntryOutsideTheDestination() throws IOException {
		// The .. step resolves one level above out, which must be refused before anything is
		// written there.
		Path zip = zip("../evil.txt", "evil");
		IllegalStateException refused = assertThrows(IllegalStateException.class, () -> new UberRunner().unzip(zip, dir.resolve("out"), name -> true));
		assertEquals("File is outside extraction target directory.", refused.getMessage());
		assertFalse(Files.exists(dir.resolve("evil.txt")));
	}

	@Test
	void refusesWhatGoesOverTheLimits() throws IOException {
		Path zip = zip("a.txt", "a", "b.txt", "b");
		UberRunner.setMaxFileCount(1);
		// Two entries against a limit of one.
		assertEquals("Too many files to unzip.", assertThrows(IllegalStateException.class, () -> new UberRunner().unzip(zip, dir.resolve("count"), name -> true)).getMessage());
		restoreLimits();

		Path numbers = zip("numbers.txt", new String(NUMBERS));
		// 23,893 bytes exceed the 10,000 limit.
		UberRunner.setMaxEntrySize(10000);
		assertEquals("File being unzipped is too big.", assertThrows(IllegalStateException.class, () -> new UberRunner().unzip(numbers, dir.resolve("size"), name -> true)).getMessage());
		restoreLimits();

		// A million zero bytes compress far enough that the 0.01 default floor refuses the entry,
		// while 0.0001 lets it through in full.
		Path bomb = zip("zeros.txt", new String(new byte[1000000]));
		assertEquals("Compression ratio too high, possible zip bomb attack.",
				assertThrows(IllegalStateException.class, () -> new UberRunner().unzip(bomb, dir.resolve("bomb"), name -> true)).getMessage());
		UberRunner.setMinInflateRatio(0.0001);
		new UberRunner().unzip(bomb, dir.resolve("bomb"), name -> true);
		assertEquals(1000000, Files.size(dir.resolve("bomb/zeros.txt")));
	}
}
