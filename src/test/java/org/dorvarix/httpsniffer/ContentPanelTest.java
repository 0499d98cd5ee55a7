/*
 * Builds a ContentPanel on the event thread, feeds it sample bodies and checks the result through
 * its child components. The tests cover text decoded by a charset taken from the content type or
 * from the body itself, undecodable text held back until a button is pressed, a charset list that
 * can be widened, and image and hex-dump display. The setup finds components by type and position,
 * so each test depends on the order in which ContentPanel adds them. Every call into the panel
 * goes through edt, and results that appear later are polled with await.
 */
package org.dorvarix.httpsniffer;

import static org.dorvarix.httpsniffer.SwingHelper.all;
import static org.dorvarix.httpsniffer.SwingHelper.await;
import static org.dorvarix.httpsniffer.SwingHelper.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JViewport;

import org.junit.Before;
import org.junit.Test;

/**
 * ContentPanel の 16 進ダンプ、テキスト、画像の表示を試験します。
 */
public class ContentPanelTest {

	private ContentPanel panel;
	private JTextArea binary, text;
	private JButton guard;
	private JComboBox<?> charset;

	@Before
	public void create() throws Exception {
		panel = edt(() -> new ContentPanel());
		// The first text area is taken as the hex dump and the second as the decoded text, so
		// reordering them in ContentPanel breaks these lookups.
		binary = all(panel, JTextArea.class).get(0);
		text = all(panel, JTextArea.class).get(1);
		// The guard button is matched by its label prefix, and get() throws if no button matches.
		guard = all(panel, JButton.class).stream().filter(b -> b.getText() != null && b.getText().startsWith("バイナリ")).findFirst().get();
		charset = all(panel, JComboBox.class).get(0);
	}

	/**
	 * Only the call runs on the event thread, and the display may fill in later, so callers wait
	 * with await instead of asserting at once.
	 */
	private void show(final byte[] content, final String type) throws Exception {
		edt(() -> { panel.setContent(content, type); return null; });
	}

	@Test
	public void job9_textIsDecodedByTheDeclaredCharset() throws Exception {
		// Each row holds the text, the charset used to encode it, and the content type passed in.
		// The charset is declared in the type, the XML declaration, the HTML meta element or, with
		// a null type, a CSS @charset rule.
		final String[][] cases = {
			{ "こんにちは", "Shift_JIS", "text/plain; charset=Shift_JIS" },
			{ "<?xml version=\"1.0\" encoding=\"EUC-JP\"?><a>日本</a>", "EUC-JP", "text/xml" },
			{ "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=EUC-JP\"></head>日本</html>", "EUC-JP", "text/html" },
			{ "@charset \"Shift_JIS\"; /* 日本 */", "Shift_JIS", null },
		};
		for( final String[] c : cases ) {
			show(c[0].getBytes(c[1]), c[2]);
			await(c[0], () -> c[0].equals(text.getText()));
		}
	}

	@Test
	public void job9_garbledTextIsHeldBehindTheGuardUntilPressed() throws Exception {
		final byte[] content = new byte[128];
		// Bytes 0x80 to 0xFF in ascending order, which do not form valid UTF-8, so decoding them
		// with the declared UTF-8 is expected to be held behind the guard.
		for( int i = 0; i < content.length; i++ ) content[i] = (byte)(0x80 + i);
		show(content, "application/octet-stream; charset=UTF-8");
		await("guard", () -> guard.isVisible());
		assertEquals("", text.getText());
		edt(() -> { guard.doClick(); return null; });
		assertFalse(guard.isVisible());
		// After the click the text is shown anyway, decoded exactly as new String would decode it,
		// replacement characters included.
		assertEquals(new String(content, "UTF-8"), text.getText());
	}

	@Test
	public void job9_chosenCharsetAndShowAll() throws Exception {
		show("日本語".getBytes("Shift_JIS"), "text/plain; charset=UTF-8");
		await("guard", () -> guard.isVisible());
		edt(() -> { charset.setSelectedItem(Charset.forName("Shift_JIS")); return null; });
		assertEquals("日本語", text.getText());
		// The item count is recorded before the first checkbox is clicked. After the click the
		// list is expected to hold every available charset plus one more item, and to keep the
		// current selection.
		final int iana = charset.getItemCount();
		edt(() -> { all(panel, JCheckBox.class).get(0).doClick(); return null; });
		assertEquals(Charset.availableCharsets().size() + 1, charset.getItemCount());
		assertTrue(iana < charset.getItemCount());
		assertEquals(Charset.forName("Shift_JIS"), charset.getSelectedItem());
	}

	@Test
	public void job9_hexDumpAndImage() throws Exception {
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		show(png.toByteArray(), "image/png");
		// The image label is the one placed directly in a scroll viewport.
		final JLabel image = all(panel, JLabel.class).stream().filter(l -> l.getParent() instanceof JViewport).findFirst().get();
		await("image", () -> image.getIcon() != null && image.getIcon().getIconWidth() == 4);
		final String[] lines = edt(() -> binary.getText().split("\n"));
		// The first two lines come before the data, so index 2 is the first row: the offset, 16
		// bytes in two groups of eight, and then the printable form after a bar, with dots for
		// other bytes.
		assertEquals("0000: 89 50 4E 47 0D 0A 1A 0A  00 00 00 0D 49 48 44 52 | .PNG.... ....IHDR", lines[2].trim());
		// A 70-byte image would give 2 + (70 + 15) / 16 = 7 lines, because the last row holds
		// whatever is left.
		assertEquals(2 + (png.size() + 15) / 16, lines.length);
		// The bar on a short final row must line up with the first line, so short rows are padded.
		assertEquals(lines[0].indexOf('|'), lines[lines.length - 1].indexOf('|'));
	}

}
