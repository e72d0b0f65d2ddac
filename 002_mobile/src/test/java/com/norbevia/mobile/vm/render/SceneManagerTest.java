/*
 * Assembles a one-page program and opens it in a VMRender, then drives a SceneManager with an
 * off-screen painter. The test goes to page 0 and then focuses the selected object. Sending key
 * 100 while the focus scene is current is expected to give back the very same page scene object
 * and make it current again.
 */
package com.norbevia.mobile.vm.render;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.norbevia.mobile.assembler.ASMAssembler;
import com.norbevia.mobile.event.EventManager;
import com.norbevia.mobile.standardedition.ISEPainterHost;
import com.norbevia.mobile.standardedition.SEAwtPainter;
import com.norbevia.mobile.standardedition.SEResourceManager;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.ISerializer;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.VMMemDatabase;
import com.norbevia.mobile.vm.VMOptions;
import com.norbevia.mobile.vm.VMRender;
import com.norbevia.mobile.vm.VMScene;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The scenes of an opened render page, as a device shows them.
 */
class SceneManagerTest {

	/**
	 * The painter host answers every font request with SansSerif at size 12 and gives an empty
	 * cookie table.
	 */
	private static final ISEPainterHost FONTS = new ISEPainterHost() {
		public String onPainterGetFontName(IVMPainter p, int i) {
			return "SansSerif";
		}

		public int onPainterGetFontSize(IVMPainter p, int i) {
			return 12;
		}

		public Hashtable onPainterGetCamCookies(IVMPainter p) {
			return new Hashtable();
		}
	};

	@Test
	void closeKeyOnAFocusSceneShowsThePageAgain() throws Exception {
		// The program describes a single page holding a table with one row and one cell, and that
		// cell contains the text "Revenue".
		String program = ".Title \"Sales\"\n.PageCount 1\nPageBegin\nTableBegin\nTableRow\nTableCell\nText \"Revenue\"\nTableEnd\nPageEnd\nEnd\n";
		VMMemDatabase db = new VMMemDatabase();
		new ASMAssembler(false, null).assemble(new ByteArrayInputStream(program.getBytes(StandardCharsets.UTF_8)), db);
		VMRender render = new VMRender();
		render.openRender(1, db);
		SEResourceManager strings = new SEResourceManager(new String[0]);
		SceneManager manager = new SceneManager(new VMOptions(new EventManager(null), strings, ISerializer.NULL, "2"), render, strings, null, null, null);
		SEAwtPainter painter = new SEAwtPainter(null, false);
		// The painter is sized 320 by 480, and the same size is passed to every SceneManager call
		// below.
		painter.initialize(FONTS, 320, 480, 0, 0);

		// Page 0 is the only page the program declares.
		VMScene page = manager.gotoPage(0, 320, 480, painter, null, 240, ITaskMonitor.NULL);
		// Focusing the selected object is expected to build a new scene and make it the current
		// one.
		VMScene focus = manager.focusSelectedObject(320, 480, painter, null, 240, ITaskMonitor.NULL);
		assertNotNull(focus);
		assertSame(focus, manager.getCurrentScene());

		// Key 100 on the focus scene must return the page scene built earlier, as the same object
		// rather than a rebuilt one.
		assertSame(page, manager.sendKey(100, 320, 480, painter, null, 240, null));
		assertSame(page, manager.getCurrentScene());
	}
}
