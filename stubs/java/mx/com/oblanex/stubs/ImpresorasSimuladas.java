/*
 * Stand-in (stub) for the receipt printers and their cash drawers, which these machines lack.
 * A javax.print PrintServiceLookup, registered in META-INF/services, whose print services
 * keep every job's bytes in the file <impresoras.salida>/<printer name>.prn.
 * Setting "impresoras": the printers' names, separated by commas; the first is the default printer.
 */
package mx.com.oblanex.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

public class ImpresorasSimuladas extends PrintServiceLookup {

	private final PrintService[] impresoras = Arrays.stream(System.getProperty("impresoras", "EPSON TM-T20IIIL Receipt,Cocina").split(","))
			.map(String::trim).filter(nombre -> !nombre.isEmpty()).map(ImpresorasSimuladas::impresora).toArray(PrintService[]::new);

	public static File salida(String impresora) {
		return new File(System.getProperty("impresoras.salida", "target/impresoras"), impresora + ".prn");
	}

	public static synchronized void guardar(String impresora, byte[] bytes) throws IOException {
		File archivo = salida(impresora);
		archivo.getParentFile().mkdirs();
		try (FileOutputStream salida = new FileOutputStream(archivo, true)) {
			salida.write(bytes);
		}
	}

	/** What a member that does no work answers: false, 0 or null. */
	public static Object porDefecto(Method metodo) {
		Class<?> tipo = metodo.getReturnType();
		return tipo.isPrimitive() && tipo != void.class ? Array.get(Array.newInstance(tipo, 1), 0) : null;
	}

	private static PrintService impresora(String nombre) {
		return (PrintService) Proxy.newProxyInstance(ImpresorasSimuladas.class.getClassLoader(), new Class<?>[] { PrintService.class },
				(servicio, metodo, args) -> {
					switch (metodo.getName()) {
					case "getName":
					case "toString":
						return nombre;
					case "equals":
						return servicio == args[0];
					case "hashCode":
						return nombre.hashCode();
					case "createPrintJob":
						return trabajo((PrintService) servicio);
					default:
						return porDefecto(metodo);
					}
				});
	}

	private static DocPrintJob trabajo(PrintService servicio) {
		return (DocPrintJob) Proxy.newProxyInstance(ImpresorasSimuladas.class.getClassLoader(), new Class<?>[] { DocPrintJob.class },
				(trabajo, metodo, args) -> {
					// The doc flavor and the job attributes are ignored and the raw bytes are
					// appended to the file, where a real print service would handle the document
					// according to its flavor.
					if (metodo.getName().equals("print")) {
						Object datos = ((Doc) args[0]).getPrintData();
						guardar(servicio.getName(), datos instanceof InputStream ? ((InputStream) datos).readAllBytes() : (byte[]) datos);
						return null;
					}
					return metodo.getName().equals("getPrintService") ? servicio : porDefecto(metodo);
				});
	}

	/**
	 * Both the flavor and the attributes are ignored here, so every configured printer is
	 * returned, whereas a javax.print lookup returns only the services able to print that flavor
	 * with those attributes.
	 */
	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		return impresoras.clone();
	}

	@Override
	public PrintService[] getPrintServices() {
		return impresoras.clone();
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		return impresoras.length > 0 ? impresoras[0] : null;
	}
}
