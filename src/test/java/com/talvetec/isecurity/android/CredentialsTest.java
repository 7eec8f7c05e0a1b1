/*
 * Covers the credentials screen. Saving a new user makes the service log in again as that user,
 * while refused user names leave the stored settings as they were. extractCredentials splits a
 * colon-separated string into exactly three parts.
 */
package com.talvetec.isecurity.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.talvetec.isecurity.android.service.XMPPConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest
{
	private static void type(CredentialsActivity credentials, int id, String text)
	{
		((EditText) credentials.findViewById(id)).setText(text);
	}

	@Test
	public void saveAndLogInWithNewUser() throws Exception
	{
		aJOrionMain main = Host.launchConnected();
		// A shell script adds the new account to the server before the app tries it. A nonzero
		// exit code fails the test at once.
		Process account = new ProcessBuilder("bash", "stubs/server.sh", "guard", "pw:2").inheritIO().start();
		assertEquals(0, account.waitFor());
		Host.press(main, R.id.set_credentials);
		CredentialsActivity credentials = Host.opened(CredentialsActivity.class, 5000);
		assertNotNull(credentials);
		assertEquals("orion", ((EditText) credentials.findViewById(R.id.user)).getText().toString());
		assertEquals("android", ((EditText) credentials.findViewById(R.id.nickname)).getText().toString());

		type(credentials, R.id.user, "guard");
		type(credentials, R.id.password, "pw:2");
		type(credentials, R.id.nickname, "phone");
		Host.press(credentials, R.id.credentials_menu_save);
		// A valid save closes the screen straight away, but the new login finishes later, so it is
		// waited for.
		assertTrue(credentials.isFinishing());
		// State 4 is the state the other tests also wait for after a connect. The nickname becomes
		// the resource part of the full user name.
		assertTrue(Host.waitFor(() -> "guard@gmail.com/phone".equals(XMPPConnectionService.getInstance().getXMPPConnection().getUser())
				&& XMPPConnectionService.getConnectionState() == 4, 20000));
		// The remote user takes the new user name too, with its own fixed resource.
		assertEquals("guard@gmail.com/Orion", XMPPConnectionService.remoteUser);
	}

	@Test
	public void invalidUserRefused() throws Exception
	{
		aJOrionMain main = Host.launchConnected();
		Host.press(main, R.id.set_credentials);
		CredentialsActivity credentials = Host.opened(CredentialsActivity.class, 5000);
		type(credentials, R.id.user, " ");
		Host.press(credentials, R.id.credentials_menu_save);
		assertEquals(credentials.getString(R.string.credentials_user_invalid), ShadowToast.getTextOfLatestToast());
		// A user name that already holds a domain part is refused as well, so the stored name
		// stays orion and no credentials are stored.
		type(credentials, R.id.user, "guard@gmail.com");
		Host.press(credentials, R.id.credentials_menu_save);
		SharedPreferences stored = credentials.getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE, Context.MODE_PRIVATE);
		assertEquals("orion", stored.getString(ConfigProperties.USER_NAME_KEY, null));
		assertNull(stored.getString(ConfigProperties.USER_CREDENTIALS_KEY, null));
	}

	@Test
	public void extractCredentialsAsUpdateCredentialsMeetsThem()
	{
		assertNull(CredentialsActivity.extractCredentials(null));
		assertNull(CredentialsActivity.extractCredentials(""));
		// Fewer than three colon-separated parts, or a part with a broken percent escape, gives
		// null. Each part is percent-decoded after the split, so %3A in the password becomes a
		// colon without adding a fourth part.
		assertNull(CredentialsActivity.extractCredentials("only:two"));
		assertNull(CredentialsActivity.extractCredentials("bad%zz:pw:CVU"));
		assertArrayEquals(new String[] { "guard", "pw:2", "CVU" }, CredentialsActivity.extractCredentials("guard:pw%3A2:CVU"));
	}
}
