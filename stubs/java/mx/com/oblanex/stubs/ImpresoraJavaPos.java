/*
 * Stand-in (stub) for the printer maker's JavaPOS device service of "EPSON TM-T20IIIL Receipt",
 * named in the JCL configuration (jpos/res/jpos.properties, jpos.xml). A POSPrinter service of
 * version 1.14 whose printNormal keeps its text and cutPaper the cut (GS V 0) where
 * ImpresorasSimuladas keeps the output of the printer of the same name; the other members are accepted.
 */
package mx.com.oblanex.stubs;

import java.lang.reflect.Proxy;

import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.services.POSPrinterService114;

public class ImpresoraJavaPos implements JposServiceInstanceFactory {

	@Override
	public JposServiceInstance createInstance(String nombre, JposEntry entrada) {
		return (JposServiceInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { POSPrinterService114.class, JposServiceInstance.class }, (servicio, metodo, args) -> {
					switch (metodo.getName()) {
					case "getDeviceServiceVersion":
						return 1014000;
					case "printNormal":
						ImpresorasSimuladas.guardar(nombre, ((String) args[1]).getBytes());
						return null;
					case "cutPaper":
						ImpresorasSimuladas.guardar(nombre, new byte[] { 29, 86, 48 });
						return null;
					default:
						return ImpresorasSimuladas.porDefecto(metodo);
					}
				});
	}
}
