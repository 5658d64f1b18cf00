/*
 * Tests MsgBoxControl, which shows a dialog from a title, a message, a cancelable flag and button
 * labels, and answers true at once. Later it sends ANEEV_MSGBOX_END with the index of the tapped
 * button or item, or ANEEV_MSGBOX_CANCEL -1. Up to three labels become buttons. More labels, or an
 * empty message, turn the labels into a list. A new call cancels a dialog that is still open.
 */
package jp.zenvaria.LemoNovel.ANELNLib;

import static jp.zenvaria.LemoNovel.ANELNLib.ANELNLibExample.describe;
import static jp.zenvaria.LemoNovel.ANELNLib.ANELNLibExample.showingDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MsgBoxControlTest
{
	private final ANELNLibExample host = new ANELNLibExample();

	@Before
	public void start()
	{
		host.start();
	}

	@Test
	public void reportsTheTappedButton() throws Exception
	{
		assertTrue(host.call("MsgBoxControl", "[\"Title\",\"Line1\\rLine2\",true,[\"Yes\",\"Later\",\"No\"]]").getAsBool());
		// The \r in the message becomes a line break, which describe prints as \n.
		assertEquals("dialog: Title | Line1\\nLine2 | [Yes] [Later] [No]", describe(showingDialog()));
		host.tap("No");
		// Indexes count from 0, so No, the third label, gives 2.
		assertEquals("[ANEEV_MSGBOX_END 2]", host.events.toString());
		assertNull(showingDialog());
	}

	@Test
	public void fourButtonsOrNoMessageMakeAList() throws Exception
	{
		assertTrue(host.call("MsgBoxControl", "[\"Pick\",\"Message\",true,[\"A\",\"B\",\"C\",\"D\",\"E\"]]").getAsBool());
		// With five labels, the message is dropped and the labels become list items.
		assertEquals("dialog: Pick |  | items [A, B, C, D, E]", describe(showingDialog()));
		host.tap("D");
		assertTrue(host.call("MsgBoxControl", "[\"Pick\",\"\",false,[\"X\",\"Y\"]]").getAsBool());
		host.tap("Y");
		// D is item 3 and Y is item 1, counting from 0.
		assertEquals("[ANEEV_MSGBOX_END 3, ANEEV_MSGBOX_END 1]", host.events.toString());
	}

	@Test
	public void backCancelsOnlyACancelableDialog() throws Exception
	{
		host.call("MsgBoxControl", "[\"Title\",\"Message\",false,[\"OK\"]]");
		// Back does nothing on a non-cancelable dialog with a button, so it stays until OK sends
		// END 0.
		host.tap("back");
		assertTrue(showingDialog().isShowing());
		host.tap("OK");
		// without buttons, or with no button list at all, the dialog is made cancelable
		host.call("MsgBoxControl", "[\"\",\"Message\",false,[]]");
		host.tap("back");
		assertTrue(host.call("MsgBoxControl", "[\"Title\",\"Message\",false]").getAsBool());
		host.tap("back");
		assertEquals("[ANEEV_MSGBOX_END 0, ANEEV_MSGBOX_CANCEL -1, ANEEV_MSGBOX_CANCEL -1]", host.events.toString());
		assertNull(showingDialog());
	}

	@Test
	public void aSecondCallCancelsTheOpenDialogAndTheNewOneStillAnswers() throws Exception
	{
		host.call("MsgBoxControl", "[\"Save\",\"Saving...\",true,[\"Hide\"]]");
		// Opening the second dialog cancels the first, whose CANCEL -1 comes before the second
		// dialog's answer.
		host.call("MsgBoxControl", "[\"Load\",\"Load slot 2?\",true,[\"Load\",\"Back\",\"Delete\"]]");
		host.tap("Delete");
		host.call("MsgBoxControl", "[\"Again\",\"Once more\",true,[\"OK\"]]");
		host.tap("OK");
		assertEquals("[ANEEV_MSGBOX_CANCEL -1, ANEEV_MSGBOX_END 2, ANEEV_MSGBOX_END 0]", host.events.toString());
	}

	@Test
	public void errorsGiveFalse() throws Exception
	{
		assertFalse(host.call("MsgBoxControl", "[\"Title\",\"Message\"]").getAsBool());
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] メッセージボックス制御のパラメータ数(2)"));
		// An empty message with no buttons leaves nothing to tap, so the call is refused.
		assertFalse(host.call("MsgBoxControl", "[\"Title\",\"\",true,[]]").getAsBool());
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] メッセージボックス制御のパラメータが不正(メッセージが空且つボタンなし)"));
		// A string where the label array is expected throws inside.
		assertFalse(host.call("MsgBoxControl", "[\"Title\",\"Message\",true,\"OK\"]").getAsBool());
		assertTrue(host.hasEvent("ANEEV_LOG_ERROR [ANE] メッセージボックス制御で例外"));
		host.events.clear();
		// nothing to show: false with no event
		assertFalse(host.call("MsgBoxControl", "[\"\",\"\",true,[]]").getAsBool());
		assertTrue(host.events.isEmpty());
		assertNull(showingDialog());
	}
}
