// Sustituto del servicio de tiempo de espera del operador (tespera2.asp), para pruebas en esta maquina.
// No es el servicio real: calcula las esperas con el horario de stubs/paradas.txt y el reloj.
// Uso, desde la raiz del proyecto: java stubs/TiempoEspera.java [puerto] [--nueva-version]
// El MIDlet llega a el como su proxy HTTP (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=puerto).
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TiempoEspera {

    public static void main(String[] args) throws IOException {
        int puerto = 8080;
        boolean nuevaVersion = false;
        for (String arg : args) {
            if (arg.equals("--nueva-version")) nuevaVersion = true;
            else puerto = Integer.parseInt(arg);
        }
        HttpServer servidor = arranca(puerto, nuevaVersion);
        System.out.println("Servicio de tiempo de espera en el puerto " + servidor.getAddress().getPort());
    }

    /** Arranca el servicio; con puerto 0 toma uno libre. */
    public static HttpServer arranca(int puerto, final boolean nuevaVersion) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        servidor.createContext("/proxy/services/tespera2.asp", intercambio -> responde(intercambio, nuevaVersion));
        servidor.start();
        return servidor;
    }

    static void responde(HttpExchange intercambio, boolean nuevaVersion) throws IOException {
        Map<String, String> campos = campos(intercambio.getRequestBody());
        String parada = campos.getOrDefault("parada", "");
        String linea = campos.getOrDefault("linea", "");
        String texto = (nuevaVersion ? "1" : "0") + "EMT Parada " + parada;

        boolean existe = false;
        StringBuilder lineas = new StringBuilder();
        int minuto = LocalTime.now().toSecondOfDay() / 60;
        for (String fila : Files.readAllLines(Paths.get("stubs", "paradas.txt"))) {
            String[] datos = fila.trim().split("\\s+");
            if (fila.startsWith("#") || datos.length < 3 || !datos[0].equals(parada)) continue;
            existe = true;
            if (!linea.isEmpty() && !linea.equalsIgnoreCase(datos[1])) continue;
            int frecuencia = Integer.parseInt(datos[2]);
            int primero = frecuencia - minuto % frecuencia;
            lineas.append("\nLinea ").append(datos[1]).append(": ")
                  .append(primero).append(" min, ").append(primero + frecuencia).append(" min");
        }
        if (!existe) texto += ": parada inexistente";
        else if (lineas.length() == 0) texto += ": la linea " + linea + " no pasa por esta parada";
        else texto += lineas;

        byte[] cuerpo = texto.getBytes("US-ASCII");
        intercambio.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    /** Lee un cuerpo application/x-www-form-urlencoded. */
    static Map<String, String> campos(InputStream entrada) throws IOException {
        Map<String, String> campos = new HashMap<>();
        for (String par : new String(entrada.readAllBytes(), "US-ASCII").split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) campos.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
        }
        return campos;
    }
}
