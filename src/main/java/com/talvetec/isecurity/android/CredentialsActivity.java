package com.talvetec.isecurity.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.talvetec.isecurity.android.service.XMPPConnectionService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Edits the user, password and nickname that the service logs in with.
 */
public class CredentialsActivity extends Activity
{
	private static final String logTag = "aJOrion";

	/**
	 * The group string holds the URL-encoded name, password and validity, in that order, joined by
	 * this separator.
	 */
	private static final String GROUP_SEPARATOR = ":";

	/**
	 * The user part of an XMPP address: not empty, with no space and none of "&'/:<>@.
	 */
	private static final String VALID_USER = "[^\\s\"&'/:<>@]+";

	private SharedPreferences privateProperties;
	private EditText user;
	private EditText password;
	private EditText nickname;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credentials2);
		setTitle(R.string.credentials_title);
		privateProperties = getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE, MODE_PRIVATE);

		user = (EditText) findViewById(R.id.user);
		password = (EditText) findViewById(R.id.password);
		nickname = (EditText) findViewById(R.id.nickname);

		String[] stored = storedCredentials(privateProperties);
		user.setText(stored[0]);
		password.setText(stored[1]);
		nickname.setText(stored[2]);
		showPassword((CheckBox) findViewById(R.id.credentials_show_password), password);
	}

	/**
	 * The user, password and nickname as stored: the name and password from the group string when
	 * it holds them, otherwise from their own keys, as ConfigProperties reads them.
	 */
	public static String[] storedCredentials(SharedPreferences props)
	{
		String[] group = extractCredentials(props.getString(ConfigProperties.USER_CREDENTIALS_KEY,
				ConfigProperties.USER_CREDENTIALS_DEFAULT));
		return new String[] {
			group != null ? group[0] : props.getString(ConfigProperties.USER_NAME_KEY, ConfigProperties.USER_NAME_DEFAULT),
			group != null ? group[1] : props.getString(ConfigProperties.USER_PASSWORD_KEY, ConfigProperties.USER_PASSWORD_DEFAULT),
			props.getString(ConfigProperties.USER_NICKNAME_KEY, ConfigProperties.USER_NICKNAME_DEFAULT) };
	}

	/**
	 * The check box shows the field's text when checked and hides it otherwise.
	 */
	static void showPassword(CheckBox box, final EditText field)
	{
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton button, boolean show)
			{
				field.setTransformationMethod(show ? null : PasswordTransformationMethod.getInstance());
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.credentials_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.credentials_menu_save)
		{
			save();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the credentials and has a running service log in again with them. A user name the
	 * service can't log in with is refused and nothing is stored.
	 */
	private void save()
	{
		String userName = user.getText().toString().trim();
		if (!userName.matches(VALID_USER))
		{
			Toast.makeText(this, R.string.credentials_user_invalid, Toast.LENGTH_LONG).show();
			return;
		}
		String pw = password.getText().toString();
		String valid = privateProperties.getString(ConfigProperties.USER_CREDENTIALS_VALID_KEY,
				ConfigProperties.USER_CREDENTIALS_VALID_DEFAULT);
		try
		{
			privateProperties.edit()
				.putString(ConfigProperties.USER_NAME_KEY, userName)
				.putString(ConfigProperties.USER_PASSWORD_KEY, pw)
				.putString(ConfigProperties.USER_NICKNAME_KEY, nickname.getText().toString().trim())
				.putString(ConfigProperties.USER_CREDENTIALS_VALID_KEY, valid)
				.putString(ConfigProperties.USER_CREDENTIALS_KEY, URLEncoder.encode(userName, "UTF-8")
						+ GROUP_SEPARATOR + URLEncoder.encode(pw, "UTF-8")
						+ GROUP_SEPARATOR + URLEncoder.encode(valid, "UTF-8"))
				.commit();
		}
		catch (UnsupportedEncodingException e)
		{
			Log.i(logTag, "CredentialsActivity.save() " + e);
			return;
		}

		final XMPPConnectionService service = XMPPConnectionService.getInstance();
		if (service != null)
		{
			new Thread()
			{
				public void run()
				{
					service.reconnect();
				}
			}.start();
		}
		finish();
	}

	/**
	 * Returns the name, password and validity held in the group string, or null when it holds
	 * none: null, empty, or not three URL-encoded parts.
	 */
	public static String[] extractCredentials(String group)
	{
		if (group == null || group.length() == 0) return null;
		String[] parts = group.split(GROUP_SEPARATOR, -1);
		if (parts.length != 3) return null;
		try
		{
			return new String[] { URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"),
					URLDecoder.decode(parts[2], "UTF-8") };
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
