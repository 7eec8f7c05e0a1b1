/*
 * Lists the nodes from the main menu and deletes one; --nodes=tablet,desk seeds the peer's list,
 * and the peer also adds the resource of the app that sends it requests.
 */
package com.talvetec.isecurity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NodesTest
{
	@Test
	public void listAndDeleteOne() throws Exception
	{
		aJOrionMain main = Host.launchConnected("--nodes=tablet,desk");
		int collectors = ConsoleTest.collectors();
		Host.press(main, R.id.list_nodes);
		NodesActivity nodes = Host.opened(NodesActivity.class, 15000);
		assertNotNull(nodes);
		// Three rows: tablet, desk and the app's own node.
		assertTrue(ListsTest.rows(nodes, 3));
		assertEquals("Nickname: tablet", nodes.getListAdapter().getItem(0));

		nodes.getListView().setItemChecked(0, true);
		Host.press(nodes, R.id.list_menu_delete);
		// The peer removes the checked nickname and replies with the list that remains.
		assertTrue(Host.waitFor(() -> !Host.peer.getNodes().contains("tablet"), 5000));
		assertTrue(ListsTest.rows(nodes, 2));
		// substring(10) drops the 10 characters of "Nickname: ", leaving the plain names in the
		// peer's order.
		assertEquals(Arrays.asList("desk", "android"), Arrays.asList(nodes.getListAdapter().getItem(0).toString().substring(10),
				nodes.getListAdapter().getItem(1).toString().substring(10)));
		assertEquals(collectors, ConsoleTest.collectors());
	}
}
