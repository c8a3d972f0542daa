package mx.com.oblanex.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import mx.com.oblanex.sockets.ServidorTest;
import mx.com.oblanex.stubs.ImpresorasSimuladas;

public class EjemplosTest {

	private static final String EPSON = "EPSON TM-T20IIIL Receipt";

	private static String impreso(Runnable ejemplo) throws Exception {
		ImpresorasSimuladas.salida(EPSON).delete();
		ejemplo.run();
		return ServidorTest.impreso(EPSON);
	}

	@Test
	void ticketImprimeCortaYAbreElCajon() throws Exception {
		String ticket = impreso(() -> Ticket.main(new String[0]));
		assertTrue(ticket.startsWith("Propietario\nR.F.C. \n\nFOLIO: 0001 \n"), ticket);
		assertTrue(ticket.contains("   3 Brown's Soft Tissue       15.80      32.00\n     Paper trsfdffff Aggg"), ticket);
		assertTrue(ticket.endsWith("www.tienda.example \n\n\n\n" + ServidorTest.CORTE + ServidorTest.CAJON), ticket);
	}

	@Test
	void ticketPrinterMandaLosBytesEscPos() throws Exception {
		assertEquals("\u001b@Hello world!\u001bd\u0005\u001dV0 Sample Smile image\u001bd\u0005\u001bp\u0000\u00ff\u00ff",
				impreso(() -> assertDoesNotThrow(() -> TicketPrinter.main(new String[0]))));
	}

	@Test
	void thermalPrinterExampleImprimeYCortaPorJavaPos() throws Exception {
		assertEquals("Hola, este es un ticket de ejemplo.\n\u001dV0", impreso(() -> new ThermalPrinterExample().printTicket()));
	}

	@Test
	void itemsMuestraLaFacturaConNombresLargosPartidos() {
		ByteArrayOutputStream consola = new ByteArrayOutputStream();
		PrintStream original = System.out;
		System.setOut(new PrintStream(consola));
		try {
			Items.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		assertTrue(consola.toString().startsWith("Can Producto      Precio Importe\n================================\n"
				+ "  2 Nestle Decaf  759.99 1200.00\n    f Coffee                    \n  3 Brown's Soft   15.80   32.00\n"
				+ "     Tissue Pape                \n    r trsfdffff                 \n    Aggggg - ggg                \n"), consola.toString());
	}

	@Test
	void leqSeriesMuestraCadaLectura() throws Exception {
		Process bascula = ServidorTest.iniciarBascula("1.25");
		Process ejemplo = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dbascula.puerto=" + ServidorTest.PUERTO_BASCULA,
				"-cp", System.getProperty("java.class.path"), LEQSeries.class.getName()).redirectErrorStream(true).start();
		try {
			BufferedReader salida = new BufferedReader(new InputStreamReader(ejemplo.getInputStream()));
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				int lecturas = 0;
				for (String linea; lecturas < 2 && (linea = salida.readLine()) != null;) {
					lecturas += linea.equals("   1.250 kg") ? 1 : 0;
				}
				assertEquals(2, lecturas);
			});
		} finally {
			ejemplo.destroy();
			bascula.destroy();
			bascula.waitFor();
		}
	}
}
