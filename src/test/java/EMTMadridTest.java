/*
 * Drives the EMTMadrid MIDlet through its screens, with a fresh start before each test, and checks
 * those screens by title and item position. Each test points the HTTP proxy port at its own
 * endpoint: TiempoEspera, an HttpServer with no handler, a ServerSocket answered by hand, or a
 * port nothing listens on. User actions go through orden, which finds a command by label on the
 * current screen and fires it. formulario and respuesta poll until the expected screen or image
 * appears, so they also serve as the waits between steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/**
 * Pruebas de los trabajos del MIDlet, que Headless arranca dentro de esta JVM; la consulta va por
 * el proxy HTTP al servicio sustituto de stubs/ o a un HttpServer o ServerSocket sin ese camino.
 */
public class EMTMadridTest {

    /**
     * Set only by tests that start an HTTP server. JUnit 4 makes a new instance per test, so it is
     * null again in every other test.
     */
    private HttpServer servidor;

    @Before
    public void arranca() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("http.proxyHost", "localhost");
        // The record store is kept in memory, so each test starts with empty fields and no saved
        // records.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "EMTMadrid"});
        // Waiting for the query form here keeps tests from touching the display before the MIDlet
        // has shown its first screen.
        formulario("Consulta del Tiempo de Espera");
    }

    @After
    public void para() {
        // A delay of zero stops the server at once, which frees its port for the next test.
        if (servidor != null) servidor.stop(0);
    }

    @Test
    public void arrancaConElFormularioDeConsulta() throws Exception {
        Form f01 = formulario("Consulta del Tiempo de Espera");
        assertTrue(f01.get(0) instanceof ImageItem);
        assertEquals("Parada", campo(1).getLabel());
        assertEquals("Linea (opcional)", campo(2).getLabel());
        busca("Consulta");
        busca("Salir");
    }

    @Test
    public void consultaSinParadaPideUna() throws Exception {
        orden("Consulta");
        espera(() -> actual() instanceof Alert);
        assertEquals("Hay que introducir un valor en el campo de parada", ((Alert) actual()).getString());
        // MIDP returns null when no record store exists, so a query rejected for an empty stop
        // saves nothing.
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void restauraLaUltimaParadaYLinea() throws Exception {
        assertEquals("", campo(1).getString());
        assertEquals("", campo(2).getString());
        sinServicio();
        consulta("1234", "27");
        formulario("Respuesta");
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // After the restart, the fields must be refilled from what the failed query saved. The
        // test therefore relies on the save happening before the connection is refused.
        formulario("Consulta del Tiempo de Espera");
        assertEquals("1234", campo(1).getString());
        assertEquals("27", campo(2).getString());
    }

    @Test
    public void consultaMuestraLaEsperaDeLaLinea() throws Exception {
        servidor = TiempoEspera.arranca(0, false);
        proxy(servidor.getAddress().getPort());
        consulta("1234", "27");
        String texto = respuesta();
        assertTrue(texto, texto.matches("\nEMT Parada 1234\nLinea 27: \\d+ min, \\d+ min"));
        // The form holds only the image and the text; the Aviso item appears only when the reply
        // starts with "1".
        assertEquals(2, formulario("Respuesta").size());
    }

    @Test
    public void versionNuevaAnadeElAviso() throws Exception {
        servidor = TiempoEspera.arranca(0, true);
        proxy(servidor.getAddress().getPort());
        // An empty line asks for every line at stop 72. The stub reads stubs/paradas.txt from the
        // working directory, so the tests must run from the project root.
        consulta("72", "");
        assertTrue(respuesta().startsWith("\nEMT Parada 72\nLinea 2: "));
        Form f02 = formulario("Respuesta");
        assertEquals(3, f02.size());
        assertEquals("Aviso:", f02.get(2).getLabel());
    }

    @Test
    public void sinConexionDaElConsejoYVolverDejaLaEspera() throws Exception {
        sinServicio();
        consulta("1234", "");
        // The proxy port was closed, so the connection is refused and the connection advice is
        // shown.
        assertTrue(respuesta().startsWith("\nNo se ha podido establecer la conexion.\n Por favor revise"));
        Form f02 = formulario("Respuesta");
        orden("Volver");
        formulario("Consulta del Tiempo de Espera");
        // The Respuesta form that was left behind still shows the waiting image, so the abandoned
        // query did not update it.
        assertEquals("ESPERE", ((ImageItem) f02.get(0)).getAltText());
    }

    @Test
    public void volverDuranteLaEsperaDejaLaEspera() throws Exception {
        try (ServerSocket servicio = new ServerSocket(0)) {
            proxy(servicio.getLocalPort());
            consulta("1234", "27");
            Form f02 = formulario("Respuesta");
            // Blocks until the MIDlet opens its proxied connection, which ensures the request is
            // in flight before Volver is pressed.
            Socket conexion = servicio.accept();
            orden("Volver");
            formulario("Consulta del Tiempo de Espera");
            // The late reply uses the stub's format, with the version digit "0", so only the form
            // having been left can explain why nothing is shown.
            conexion.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n0EMT Parada 1234".getBytes());
            conexion.close();
            // Allows time for the late reply to be read before the form is checked.
            Thread.sleep(1000);
            assertEquals("ESPERE", ((ImageItem) f02.get(0)).getAltText());
        }
    }

    @Test
    public void errorHttpDaElConsejo() throws Exception {
        // With no context registered, this JDK server answers every request with 404, which
        // exercises the reception error path.
        servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        servidor.start();
        proxy(servidor.getAddress().getPort());
        consulta("1234", "27");
        assertTrue(respuesta().startsWith("\nError en la recepcion.\n Por favor revise"));
    }

    @Test
    public void salirTerminaElMIDlet() throws Exception {
        orden("Salir");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EMTMadrid);
    }

    private void proxy(int puerto) {
        System.setProperty("http.proxyPort", String.valueOf(puerto));
    }

    private void sinServicio() throws Exception {
        // Binding to port 0 takes a free port. Closing the socket leaves the port unused, so the
        // proxy connection is refused.
        ServerSocket libre = new ServerSocket(0);
        proxy(libre.getLocalPort());
        libre.close();
    }

    private void consulta(String parada, String linea) throws Exception {
        campo(1).setString(parada);
        campo(2).setString(linea);
        orden("Consulta");
    }

    /** Texto de la respuesta, cuando el logo ha sustituido a la imagen de espera. */
    private String respuesta() throws Exception {
        Form f02 = formulario("Respuesta");
        espera(() -> "EMT".equals(((ImageItem) f02.get(0)).getAltText()));
        return ((StringItem) f02.get(1)).getText();
    }

    private TextField campo(int i) throws Exception {
        return (TextField) formulario("Consulta del Tiempo de Espera").get(i);
    }

    private static DisplayAccess pantalla() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable actual() {
        return pantalla().getCurrent();
    }

    private static Form formulario(String titulo) throws Exception {
        espera(() -> actual() instanceof Form && titulo.equals(actual().getTitle()));
        return (Form) actual();
    }

    private static Command busca(String etiqueta) {
        // Searches the commands attached to the current screen's UI, not the Displayable itself.
        for (Enumeration e = pantalla().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements(); ) {
            Command c = ((CommandUI) e.nextElement()).getCommand();
            if (c.getLabel().equals(etiqueta)) return c;
        }
        // An AssertionError makes a missing command fail the test rather than error it.
        throw new AssertionError("sin la orden " + etiqueta + " en " + actual().getTitle());
    }

    private static void orden(String etiqueta) {
        // Fires the command as if the user had selected it on the current screen.
        pantalla().commandAction(busca(etiqueta), actual());
    }

    private static void espera(BooleanSupplier condicion) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds. The loop stops early once the condition
        // holds.
        for (int i = 0; i < 100 && !condicion.getAsBoolean(); i++) Thread.sleep(50);
        // Checks once more after the last sleep, so a condition that becomes true during the final
        // wait still passes.
        assertTrue("no se cumplio a tiempo", condicion.getAsBoolean());
    }
}
