/*
 * Checks that a locked name drops its extension and every other dot, then ends in ".plp".
 */
package com.telvatra.photolocker;

import static org.junit.Assert.assertEquals;

import com.telvatra.photolocker.support.FileRenamer;

import org.junit.Test;

public class FileRenamerTest {

	@Test
	public void lockedNameKeepsAllButTheLastDotPart() {
		assertEquals("IMG01.plp", FileRenamer.RenameToHide("IMG.01.jpg"));
		assertEquals("a.plp", FileRenamer.RenameToHide("a.png"));
	}
}
