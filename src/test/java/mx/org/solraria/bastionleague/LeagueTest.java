package mx.org.solraria.bastionleague;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import device.Phone;
import device.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each test gets a fresh league-server stand-in and the app opened on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h880dp")
public abstract class LeagueTest {
  Server server;
  Phone phone;

  @Before public void open() throws Exception { server = Server.start(); phone = new Phone(server); }
  @After public void close() throws Exception { server.close(); }

  MainActivity app() { return (MainActivity) phone.activity; }

  void signIn(String name) { phone.type("Correo electrónico", name + "@bastion.example"); phone.type("Contraseña", name + "-password-1"); phone.tap("Iniciar sesión"); }

  void signOut() { phone.tap("Mi perfil"); phone.tap("Cerrar sesión"); phone.tap("Confirmar"); }

  void run(String... commands) throws Exception { for (String c : commands) phone.command(c); }

  String screen() { return phone.screen(); }

  void shows(String... texts) { String s = phone.describe(); for (String t : texts) assertTrue("expected «" + t + "» on:\n" + s, s.contains(t)); }

  void hides(String... texts) { String s = phone.describe(); for (String t : texts) assertFalse("unexpected «" + t + "» on:\n" + s, s.contains(t)); }
}
