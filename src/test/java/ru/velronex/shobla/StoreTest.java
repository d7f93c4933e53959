/*
 * Exercises the local database directly. A user saved by setUser must read back after the database
 * is closed and the app recreated. Server response lists store their rows with saveData, whose
 * flag decides whether the table's old rows are cleared first. Dialog and message bodies are
 * stored URL-decoded.
 */
package ru.velronex.shobla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;

import java.util.List;

import org.junit.Test;

import ru.velronex.shobla.model.Companion;
import ru.velronex.shobla.model.CompanionPhoto;
import ru.velronex.shobla.model.Dialog;
import ru.velronex.shobla.model.Message;
import ru.velronex.shobla.model.Order;
import ru.velronex.shobla.model.User;
import ru.velronex.shobla.model.UserPhoto;
import ru.velronex.shobla.model.serverresponse.impl.DialogsServerResponse;
import ru.velronex.shobla.model.serverresponse.impl.MessagesServerResponse;
import ru.velronex.shobla.model.serverresponse.impl.SearchedUsersServerResponse;
import ru.velronex.shobla.utils.db.DbHelper;

/** The local store, and how server answers are saved into it. */
public class StoreTest extends AppHarness {

	/**
	 * All rows of the table mapped to type, read through the app's DAO.
	 */
	private <T> List<T> stored(Class<T> type) throws Exception {
		Dao<T, ?> dao = app.getDb().getDao(type);
		return dao.queryForAll();
	}

	@Test
	public void signedInUserWithPhotoSurvivesRestart() throws Exception {
		User u = newServerUser("Stored", User.FEMALE, "22", "kept");
		u.photo = new UserPhoto();
		u.photo.main = "http://api.example/files/1-main.jpg";
		u.photo.square = "http://api.example/files/1-square.jpg";
		assertTrue(app.setUser(u));

		// Closing the database and clearing ORMLite's object caches makes the reload build a new
		// User from the rows. assertNotSame then shows it is not the cached instance.
		app.getDb().close();
		BaseDaoImpl.clearAllInternalObjectCaches();
		app.onCreate();

		User r = app.getCurrentUser();
		assertNotSame(u, r);
		assertEquals(u.id, r.id);
		assertEquals(u.access_token, r.access_token);
		assertEquals("Stored", r.name);
		assertEquals(User.FEMALE, r.gender);
		// The square URL coming back through getSquarePhoto shows the photo was saved along with
		// the user and joined back on load.
		assertEquals("http://api.example/files/1-square.jpg", r.photo.getSquarePhoto());
		assertEquals(1, stored(User.class).size());
	}

	private static Dialog dialog(long id, String body) {
		Dialog d = new Dialog();
		d.id = id;
		d.body = body;
		return d;
	}

	private static Message message(String body) {
		Message m = new Message();
		m.body = body;
		return m;
	}

	@Test
	public void savedAnswersClearOldRowsAndDecodeBodies() throws Exception {
		DialogsServerResponse dialogs = new DialogsServerResponse();
		dialogs.add(dialog(7, "old"));
		// saveData(true) replaces the table's rows, so after the second save only dialog 8
		// remains. Its body is stored decoded, "50%25+off%21" becoming "50% off!".
		dialogs.saveData(true);
		dialogs.set(0, dialog(8, "50%25+off%21"));
		dialogs.saveData(true);
		List<Dialog> d = stored(Dialog.class);
		assertEquals(1, d.size());
		assertEquals("50% off!", d.get(0).body);

		MessagesServerResponse messages = new MessagesServerResponse();
		messages.add(message("a+b"));
		// saveData(false) adds the second message beside the first, giving two rows. A plus
		// decodes to a space, and the percent-encoded bytes decode to the text asserted below.
		messages.saveData(true);
		messages.set(0, message("%D0%BF%D1%80%D0%B8%D0%B2%D0%B5%D1%82"));
		messages.saveData(false);
		List<Message> m = stored(Message.class);
		assertEquals(2, m.size());
		assertEquals("a b", m.get(0).body);
		assertEquals("привет", m.get(1).body);
	}

	@Test
	public void deleteAllEmptiesTheOrderTable() throws Exception {
		Order o = new Order();
		o.key = "k";
		Dao<Order, Long> orders = app.getDb().getDao(Order.class);
		orders.create(o);
		app.getDb().deleteAll(DbHelper.TABLE_ORDER);
		assertEquals(0, stored(Order.class).size());
	}

	@Test
	public void companionsKeepPhotosUntilCleared() throws Exception {
		SearchedUsersServerResponse found = new SearchedUsersServerResponse();
		found.add(new Companion());
		found.get(0).id = 5;
		found.get(0).photo = new CompanionPhoto();
		found.get(0).photo.square = "http://api.example/files/5-square.jpg";
		// Saving an empty list with true clears the companions and their photo rows as well.
		found.saveData(true);
		assertEquals("http://api.example/files/5-square.jpg", stored(Companion.class).get(0).photo.square);

		new SearchedUsersServerResponse().saveData(true);
		assertEquals(0, stored(Companion.class).size());
		assertEquals(0, stored(CompanionPhoto.class).size());
	}
}
