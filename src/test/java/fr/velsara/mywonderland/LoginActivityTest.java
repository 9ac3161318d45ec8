package fr.velsara.mywonderland;

import static org.junit.Assert.assertEquals;

import fr.velsara.mywonderland.params.CustomApplication;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void knownUserReachesHisWall() throws Exception {
		NavActivity nav = login("alice", "wonder1");
		assertEquals("Alice Martin", CustomApplication.currentUser.getDisplayName());
		assertEquals(3, CustomApplication.currentUser.getClasse());
	}
}
