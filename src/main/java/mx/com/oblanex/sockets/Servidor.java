/*
 * Runs a WebSocket server on the loopback address that lets a web page use local point-of-sale
 * hardware. Handshakes are filtered by their Origin header. Each text message is then routed by
 * the action keyword it contains: printing a receipt from a JSON sale, listing printer names,
 * reading the machine's MAC address, or reading a weight from a serial scale. The result goes back
 * on the same connection, and new connections get a greeting first.
 */
package mx.com.oblanex.sockets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import mx.com.oblanex.utils.Items;
import mx.com.oblanex.utils.LEQSeries;
import mx.com.oblanex.utils.Ticket;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class Servidor extends WebSocketServer {

	/**
	 * Actions are matched as substrings anywhere in the message, so a JSON payload only has to
	 * contain one of these words somewhere.
	 */
	public static String ACCION_IMPRIMIR_TICKET = "ACCION_IMPRIMIR_TICKET";
	public static String ACCION_LISTAR_IMPRESORAS = "ACCION_LISTAR_IMPRESORAS";
	public static String ACCION_OBTENER_MAC= "ACCION_OBTENER_MAC";
	public static String ACCION_LEE_BASCULA="ACCION_LEE_BASCULA";
	
	public Servidor(int puerto) throws UnknownHostException {
		// Binding to the loopback address means only clients on this machine can connect, whatever
		// origins are allowed.
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto));
		System.out.println("Recibiendo conexiones en el puerto "+puerto);
	}

	@Override
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
		// solo las paginas de la propiedad servidor.origenes (separadas por comas)
		String origen = request.getFieldValue("Origin");
		// An empty Origin skips the check. Otherwise the value must exactly equal one entry of the
		// comma-separated servidor.origenes property, with no trimming. With the property unset,
		// the list holds only the empty string, so every non-empty origin is rejected.
		if(!origen.isEmpty() && !Arrays.asList(System.getProperty("servidor.origenes", "").split(",")).contains(origen)) {
			throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Origen no permitido: "+origen);
		}
		return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		System.out.println("Se ha cerrado la conexión");
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		System.out.println("Error de conexión");
		e.printStackTrace();
		
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer message) {
		super.onMessage(conn, message);
	}

	@Override
	public void onMessage(WebSocket webSocket, String mensaje) {
		// Keywords are tested in this order and the first match wins. A message containing none of
		// them is sent back unchanged.
		if(mensaje.contains(ACCION_IMPRIMIR_TICKET)){
			mensaje=imprimirTicket(webSocket,mensaje);
		}else if(mensaje.contains(ACCION_LISTAR_IMPRESORAS)) {
			mensaje=listarImpresoras();
		}else if(mensaje.contains(ACCION_OBTENER_MAC)) {
			mensaje=obtenerMac();
		}else if(mensaje.contains(ACCION_LEE_BASCULA)) {
			// The scale port comes from the bascula.puerto property and defaults to COM3. This
			// call does not return until the scale answers or the wait in LEQSeries runs out.
			mensaje=getWeightScale(System.getProperty("bascula.puerto", "COM3"));
		}
		
		webSocket.send(mensaje);
		System.out.println("Se ha recibido el mensaje: "+mensaje);
	}

	@Override
	public void onOpen(WebSocket webSocket, ClientHandshake handshake) {
		webSocket.send("Bienvenido a mi servidor");
		System.out.println("Se ha iniciado una nueva conexión");
	}
	
	public String listarImpresoras() {
		// Null flavor and attributes apply no filter, so every print service the platform reports
		// is listed. With none installed, the reply is "[]".
		PrintService[] ps = PrintServiceLookup.lookupPrintServices(null, null);
		JSONArray printers = new JSONArray();
		for (PrintService printService : ps) {
			printers.put(printService.getName());
		}
		return printers.toString();
	}
	
	public String getWeightScale(String port) {
		String value="";
		LEQSeries bl = new LEQSeries();
		value = bl.getWeight(port);
		// Strips the unit, so a reading such as "  1.250 kg" becomes "1.250". Error texts from
		// LEQSeries are only trimmed.
		value = value.replace("kg", "");
		value = value.trim();
		
		return value;
	}
	
	public String obtenerMac() {
		
		InetAddress localHost = null;
		String macAddress="";
		try {
			localHost = InetAddress.getLocalHost();
			// The interface is found from the address the local host name resolves to. If there is
			// no interface, or it has no hardware address, the empty string is returned.
			NetworkInterface ni = NetworkInterface.getByInetAddress(localHost);
			byte[] hardwareAddress = ni == null ? null : ni.getHardwareAddress();
			if(hardwareAddress == null) return macAddress;
	 
			String[] hexadecimal = new String[hardwareAddress.length];
			for (int i = 0; i < hardwareAddress.length; i++) {
				// Each byte becomes two upper-case hex digits, so bytes 0x0A and 0xFF give "0A-FF"
				// once joined.
				hexadecimal[i] = String.format("%02X", hardwareAddress[i]);
			}
			macAddress = String.join("-", hexadecimal);
	 
		} catch (SocketException | 
				UnknownHostException e) {
			e.printStackTrace();
		}
		return macAddress;
	}
	
	public String imprimirTicket(WebSocket webSocket,String mensaje) {
		Ticket t = new Ticket();
		String productos="";
		Items items = new Items();
		String direccion;
		boolean open = false;
		// Item rows take 4+1+20+1+10+1+10 characters. The cols value also sets the length of the
		// rule and the width the total lines are right-aligned in.
		items.setCols(46);
		items.setColsQty(4);
		items.setColsDesc(20);
		items.setColsPrec(10);
		items.setColsImp(10);
		JSONObject venta = new JSONObject(mensaje);
		List<Items> itemList = new ArrayList<>();
		try {
			items.printInvoiceHeader();
			// Each detail needs cantidad, precio, importe and nombre. Values go through toString
			// and parseDouble, so both numbers and numeric strings are accepted.
			JSONArray list = (JSONArray) venta.get("details");
			for (Object object : list) {
				JSONObject detail = (JSONObject) object;
				double cantidad = Double.parseDouble(detail.get("cantidad").toString());
				double precio = Double.parseDouble(detail.get("precio").toString());
				double importe = Double.parseDouble(detail.get("importe").toString());
				itemList.add(new Items(cantidad,detail.get("nombre").toString(),precio, importe));
			}
			for (Items storeItem : itemList) {
				items.printInvoice(storeItem);
			}
			productos=items.getTicket();
			direccion= venta.get("direccion").toString();
			direccion = direccion.replace("\n", " ");
			direccion=direccion.replace("\t", "");
			
			String openCajon = venta.get("opencajon").toString();
			// Only the exact string "1" sets the flag that is passed to print as its third
			// argument.
			if(openCajon.equals("1")) open = true;
			double total = Double.parseDouble(venta.get("subtotal").toString());
			
			
			t.setFolio(venta.get("id_venta").toString());
			t.setFecha(venta.get("fecha").toString());
			t.setVendedor(venta.get("cajero").toString());
			t.setCliente(venta.get("cliente").toString());
			t.setArticulos(productos);
			t.setDireccion(direccion);
			t.setEmpresa(venta.get("empresa").toString());
			t.setMatriz(" ");
			t.setPropietario(venta.get("empresa").toString());
			t.setRfc(venta.get("rfc").toString());
			t.setSubTotal(venta.get("subtotal").toString());
			t.setTelefono("Telee");
			
			// Right-aligns the label in cols characters: a subtotal of 123.5 gives
			// "TOTAL:$123.50", padded on the left to 46 characters.
			t.setTotal(String.format("%"+items.getCols()+"s","TOTAL:$"+String.format("%.2f", total)));
			t.setRecibo(String.format("%"+items.getCols()+"s","RECIBIO: $"+venta.get("paga_con").toString()));
			t.setCambio(String.format("%"+items.getCols()+"s","CAMBIO: $"+venta.get("cambio").toString()));
			t.setTotalLetra(venta.get("impLetras").toString());

			t.setFormatoTicket();
			
			t.print(true, venta.get("impresora").toString(),open);
			System.out.println(t.getFormatoTicket());
		} catch (IOException e) {
			e.printStackTrace();
			// Only an IOException becomes an error reply; on success, the original JSON is echoed
			// back.
			return "ERROR: "+e.getMessage();
		}
		return mensaje;
	}
	
	public static void main(String[] args) {
		try {
			// Listens on port 555. The start call runs the server on its own thread, so main
			// returns right away.
			Servidor s = new Servidor(555);
			s.start();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
}
