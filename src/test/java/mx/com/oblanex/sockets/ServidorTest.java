package mx.com.oblanex.sockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mx.com.oblanex.stubs.ImpresorasSimuladas;

public class ServidorTest {

	public static final String PUERTO_BASCULA = "/dev/ttyUSB9";
	public static final String CORTE = "\u001bm";
	public static final String CAJON = "\u001bp\u0000\u00ff\u00ff";

	private static Servidor servidor;
	private static int puerto;

	/** La pagina de ventas: cada mensaje del servidor llega a la cola. */
	static class Cliente extends WebSocketClient {
		final BlockingQueue<String> mensajes = new LinkedBlockingQueue<>();

		Cliente() {
			this(Map.of());
		}

		Cliente(Map<String, String> cabeceras) {
			super(URI.create("ws://localhost:" + puerto), new Draft_17(), cabeceras, 0);
		}

		String recibir() throws InterruptedException {
			return mensajes.poll(30, TimeUnit.SECONDS);
		}

		String enviar(String mensaje) throws InterruptedException {
			send(mensaje);
			return recibir();
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onMessage(String mensaje) {
			mensajes.add(mensaje);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception e) {
		}
	}

	@BeforeAll
	static void iniciar() throws Exception {
		try (ServerSocket libre = new ServerSocket(0)) {
			puerto = libre.getLocalPort();
		}
		servidor = new Servidor(puerto);
		servidor.start();
	}

	@AfterAll
	static void detener() throws Exception {
		servidor.stop();
	}

	/** Conecta cuando el servidor ya escucha y deja leida la bienvenida. */
	static Cliente conectar() throws Exception {
		for (int intento = 0;; intento++) {
			Cliente cliente = new Cliente();
			if (cliente.connectBlocking()) {
				assertEquals("Bienvenido a mi servidor", cliente.recibir());
				return cliente;
			}
			assertTrue(intento < 50, "el servidor no escucha");
			Thread.sleep(100);
		}
	}

	/** Arranca la bascula simulada de stubs/ y espera a que su puerto exista. */
	public static Process iniciarBascula(String peso) throws Exception {
		Process bascula = new ProcessBuilder("python3", "stubs/bascula.py", peso, PUERTO_BASCULA).start();
		new BufferedReader(new InputStreamReader(bascula.getInputStream())).readLine();
		return bascula;
	}

	public static String impreso(String impresora) throws Exception {
		return new String(Files.readAllBytes(ImpresorasSimuladas.salida(impresora).toPath()), StandardCharsets.ISO_8859_1);
	}

	static JSONObject venta(String impresora, String opencajon) {
		return new JSONObject().put("accion", Servidor.ACCION_IMPRIMIR_TICKET).put("impresora", impresora).put("opencajon", opencajon)
				.put("details", new JSONArray().put(new JSONObject().put("cantidad", "2.000").put("nombre", "Cafe soluble descafeinado de 200 g")
						.put("precio", "45.50").put("importe", "91.00")))
				.put("direccion", "Av. Juarez 10\n\tCentro").put("subtotal", "91.0000").put("id_venta", "1207").put("fecha", "2026-12-17")
				.put("cajero", "Ventas01").put("cliente", "Publico en general").put("empresa", "Abarrotes Lupita").put("rfc", "XAXX010101000")
				.put("paga_con", "100.00").put("cambio", "9.00").put("impLetras", "Noventa y un pesos 00/100");
	}

	static void esperarLocalHost(boolean loopback) throws Exception {
		for (int intento = 0; InetAddress.getLocalHost().isLoopbackAddress() != loopback; intento++) {
			assertTrue(intento < 100, "getLocalHost no cambia");
			Thread.sleep(100);
		}
	}

	@Test
	void saluda() throws Exception {
		conectar().close();
		// solo por loopback, y desde una pagina solo si esta en servidor.origenes
		assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLocalHost(), puerto).close());
		assertFalse(new Cliente(Map.of("Origin", "http://otra.example")).connectBlocking());
		System.setProperty("servidor.origenes", "http://ventas.example,http://otra.example");
		try {
			assertTrue(new Cliente(Map.of("Origin", "http://otra.example")).connectBlocking());
		} finally {
			System.clearProperty("servidor.origenes");
		}
	}

	@Test
	void respondeLaMacDeLaInterfazDelHost() throws Exception {
		byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
		String esperada = "";
		for (byte b : mac) {
			esperada += (esperada.isEmpty() ? "" : "-") + String.format("%02X", b);
		}
		assertTrue(esperada.matches("([0-9A-F]{2}-){5}[0-9A-F]{2}"), esperada);
		assertEquals(esperada, conectar().enviar(Servidor.ACCION_OBTENER_MAC));
		// con el nombre del equipo en 127.0.1.1, que ninguna interfaz tiene, responde vacio
		Path hosts = Path.of("target", "hosts");
		String original = Files.readString(hosts);
		Files.writeString(hosts, original.replace(InetAddress.getLocalHost().getHostAddress(), "127.0.1.1"));
		try {
			esperarLocalHost(true);
			assertEquals("", conectar().enviar(Servidor.ACCION_OBTENER_MAC));
		} finally {
			Files.writeString(hosts, original);
			esperarLocalHost(false);
		}
	}

	@Test
	void listaLasImpresoras() throws Exception {
		assertEquals(List.of("EPSON TM-T20IIIL Receipt", "Cocina"),
				new JSONArray(conectar().enviar(Servidor.ACCION_LISTAR_IMPRESORAS)).toList());
	}

	@Test
	void imprimeElTicketCortaYAbreElCajonEnLaImpresoraNombrada() throws Exception {
		ImpresorasSimuladas.salida("Cocina").delete();
		String mensaje = venta("Cocina", "1").toString();
		assertEquals(mensaje, conectar().enviar(mensaje));
		String ticket = impreso("Cocina");
		for (String linea : new String[] { "Abarrotes Lupita\nR.F.C. XAXX010101000\n", "FOLIO: 1207 \nFECHA: 2026-12-17\nVENDIDO A: Publico en general\n",
				"   2 Cafe soluble descafe      45.50      91.00\n     inado de 200 g      ", "TOTAL:$91.00\n", "RECIBIO: $100.00\n",
				"CAMBIO: $9.00\n", "(Noventa y un pesos 00/100) M.N", "Atendido por:Ventas01\nExpedido en:\nAv. Juarez 10 Centro\n" }) {
			assertTrue(ticket.contains(linea), linea);
		}
		assertTrue(ticket.endsWith("\n\n\n" + CORTE + CAJON), ticket);
	}

	@Test
	void sinImpresoraConEseNombreImprimeEnLaPredeterminadaYSinCajon() throws Exception {
		File predeterminada = ImpresorasSimuladas.salida("EPSON TM-T20IIIL Receipt");
		predeterminada.delete();
		JSONObject venta = venta("No existe", "0").put("subtotal", "91.5");
		venta.getJSONArray("details").getJSONObject(0).put("cantidad", "1.5");
		conectar().enviar(venta.toString());
		String ticket = impreso("EPSON TM-T20IIIL Receipt");
		assertTrue(ticket.startsWith("Abarrotes Lupita\n") && ticket.endsWith("\n\n\n" + CORTE), ticket);
		assertTrue(ticket.contains(" 1.5 Cafe soluble descafe ") && ticket.contains("TOTAL:$91.50\n"), ticket);
		assertFalse(ImpresorasSimuladas.salida("No existe").exists());
	}

	@Test
	void leeLaBascula() throws Exception {
		Process bascula = iniciarBascula("2.5");
		try {
			System.setProperty("bascula.puerto", PUERTO_BASCULA);
			assertEquals("2.500", conectar().enviar(Servidor.ACCION_LEE_BASCULA));
		} finally {
			System.clearProperty("bascula.puerto");
			bascula.destroy();
			bascula.waitFor();
		}
	}

	@Test
	void sinElPuertoDeLaBasculaLoDice() throws Exception {
		System.setProperty("bascula.puerto", "/dev/ttyUSB99");
		try {
			assertEquals("PUERTO NO DISPONIBLE", conectar().enviar(Servidor.ACCION_LEE_BASCULA));
		} finally {
			System.clearProperty("bascula.puerto");
		}
	}
}
