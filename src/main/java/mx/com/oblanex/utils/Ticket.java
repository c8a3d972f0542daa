/*
 * Builds a plain-text receipt from a template with {{name}} placeholders and sends it as raw bytes
 * to a print service, then sends separate ESC/POS jobs to cut the paper and optionally open the
 * cash drawer. Callers set the field values, call setFormatoTicket to load the template, then call
 * print; print fills the template in place and then calls cutPaper and openCashDrawer with the
 * same printer arguments. Each of the three printing methods repeats the same service choice: with
 * flagServicio true it looks for a service whose name equals the given string and falls back to
 * the default service, otherwise it shows the system print dialog. A PrintException is reported in
 * a message dialog rather than thrown.
 */
package mx.com.oblanex.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JOptionPane;

public class Ticket 
{
    /**
     * Values substituted into the template by print; every one of them except rfcCliente must be
     * non-null when print runs, because String.replace throws NullPointerException for a null
     * replacement even when the placeholder is absent.
     */
    private String empresa;
    private String propietario;
    private String rfc;
    private String direccion;
    private String telefono;
    private String folio;
    private String cliente;
    private String rfcCliente;
    private String articulos;
    private String subTotal;
    private String total;
    private String recibo;
    private String cambio;
    private String totalLetra;
    private String vendedor;
    private String matriz;
    private String fecha;
    /**
     * Holds the template after setFormatoTicket and the filled text after print; print overwrites
     * it, so a second print call finds no placeholders left and sends the same text again.
     */
    private String formatoTicket;

    public String getFormatoTicket() {
        return formatoTicket;
    }

    /**
     * Sends the ESC p pulse as its own print job, choosing the printer the same way print does.
     */
    public void openCashDrawer(boolean flagServicio,String impresora) throws IOException {
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
        // ESC p: pulse the drawer kick-out connector
        byte []openDrawerCommand = new byte[]{27,112,0,(byte)255,(byte)255};
        Doc doc = new SimpleDoc(openDrawerCommand, flavor, null);
        DocPrintJob job = null;
        boolean flagJob = false;
        // All installed services, searched by exact name when flagServicio is true.
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        // Services that accept the autosense byte flavor; only these are offered in the dialog.
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
        if (flagServicio) {
            if (services.length > 0) {
                // The loop does not stop at a match, so if several services share the name, the
                // last one gets the job.
                for (PrintService service : services) {
                    if(service.getName().equals(impresora))
                    {
                        job = service.createPrintJob();
                        flagJob=true;
                    }
                }
            }
            
            // Falls back to the system default when no name matched, for example when impresora
            // differs only in letter case, since equals is case-sensitive.
            if(job==null && !flagJob)
            {
                job = defaultService.createPrintJob();
            }
            
            flagJob=false;
        } else {
            // Shows the print dialog at screen position 700,200 with the default service
            // preselected; a null result means the user cancelled, and nothing is sent.
            PrintService service = ServiceUI.printDialog(null, 700, 200, printService, defaultService, flavor, pras);
            if (service == null) return;
            job = service.createPrintJob();
        }

        try {
            job.print(doc, pras);
        } catch (PrintException ex) {
            JOptionPane.showMessageDialog(null, "IMPRIMIR TICKET (Compruebe impresion) " + ex.getMessage());
        }

    }
    
    /**
     * Sends the two-byte cut command as a separate job, with the same printer choice as
     * openCashDrawer.
     */
    public void cutPaper(boolean flagServicio,String impresora) throws IOException {
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
        // ESC m: cut the paper
        byte []cutCommand = new byte[]{27,109};
        Doc doc = new SimpleDoc(cutCommand, flavor, null);
        DocPrintJob job = null;
        boolean flagJob = false;
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
        if (flagServicio) {
            if (services.length > 0) {
                for (PrintService service : services) {
                    if(service.getName().equals(impresora))
                    {
                        job = service.createPrintJob();
                        flagJob=true;
                    }
                }
            }
            
            if(job==null && !flagJob)
            {
                job = defaultService.createPrintJob();
            }
            
            flagJob=false;
        } else {
            PrintService service = ServiceUI.printDialog(null, 700, 200, printService, defaultService, flavor, pras);
            if (service == null) return;
            job = service.createPrintJob();
        }

        try {
            job.print(doc, pras);
        } catch (PrintException ex) {
            JOptionPane.showMessageDialog(null, "IMPRIMIR TICKET (Compruebe impresion) " + ex.getMessage());
        }

    }

    /**
     * Loads the fixed template; it must run before print, which otherwise calls replace on a null
     * formatoTicket. Calling it again after a print restores the placeholders.
     */
    public void setFormatoTicket() 
    {
        formatoTicket ="{{propietario}}\nR.F.C. {{rfc}}\n\nFOLIO: {{folio}} \nFECHA: {{fecha}}\nVENDIDO A: {{cliente}}\n\n{{articulos}}\n{{total}}\n{{recibo}}\n{{cambio}}\n\n({{totalLetra}}) M.N\n\n       GRACIAS POR SU COMPRA\n\nAtendido por:{{vendedor}}\nExpedido en:\n{{direccion}}\n\n\nwww.tienda.example \n\n\n\n";
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public void setPropietario(String propietario) {
        this.propietario = propietario;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public void setRfcCliente(String rfcCliente) {
        this.rfcCliente = rfcCliente;
    }

    public void setArticulos(String articulos) {
        this.articulos = articulos;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setRecibo(String recibo) {
        this.recibo = recibo;
    }

    public void setCambio(String cambio) {
        this.cambio = cambio;
    }

    public void setTotalLetra(String totalLetra) {
        this.totalLetra = totalLetra;
    }

    public void setVendedor(String vendedor) {
        this.vendedor = vendedor;
    }

    public void setMatriz(String matriz) {
        this.matriz = matriz;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    /**
     * Fills the template, sends it, then cuts the paper and, when openCajon is true, opens the
     * drawer. Each follow-up call does its own printer lookup, so with flagServicio false the user
     * can see up to three print dialogs; cancelling the first one returns before the cut and
     * drawer steps.
     */
    public void print(boolean flagServicio,String impresora,boolean openCajon) throws IOException 
    {
        // Each replace substitutes every occurrence of one placeholder; a placeholder not present
        // in the template leaves the text unchanged.
        formatoTicket = formatoTicket.replace("{{empresa}}", this.empresa);
        formatoTicket = formatoTicket.replace("{{propietario}}", this.propietario);
        formatoTicket = formatoTicket.replace("{{rfc}}", this.rfc);
        formatoTicket = formatoTicket.replace("{{direccion}}", this.direccion);
        formatoTicket = formatoTicket.replace("{{telefono}}", this.telefono);
        formatoTicket = formatoTicket.replace("{{folio}}", this.folio);
        formatoTicket = formatoTicket.replace("{{cliente}}", this.cliente);
        formatoTicket = formatoTicket.replace("{{articulos}}", this.articulos);
        formatoTicket = formatoTicket.replace("{{descuento}}", this.subTotal);
        formatoTicket = formatoTicket.replace("{{total}}", this.total);
        formatoTicket = formatoTicket.replace("{{recibo}}", this.recibo);
        formatoTicket = formatoTicket.replace("{{cambio}}", this.cambio);
        formatoTicket = formatoTicket.replace("{{totalLetra}}", this.totalLetra);
        formatoTicket = formatoTicket.replace("{{vendedor}}", this.vendedor);
        formatoTicket = formatoTicket.replace("{{matriz}}", this.matriz);
        formatoTicket = formatoTicket.replace("{{fecha}}", this.fecha);
        
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;        
        // getBytes uses the JVM's default charset, so the bytes sent for non-ASCII letters depend
        // on that setting.
        byte[] bytes = formatoTicket.getBytes();
        Doc doc = new SimpleDoc(bytes, flavor, null);
        DocPrintJob job = null;
        boolean flagJob = false;
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
        if (flagServicio) {
            if (services.length > 0) {
                for (PrintService service : services) {
                    if(service.getName().equals(impresora))
                    {
                        job = service.createPrintJob();
                        flagJob=true;
                    }
                }
            }
            
            if(job==null && !flagJob)
            {
                // Reports a missing default service as an IOException naming the requested
                // printer, so the caller learns why nothing printed.
                if (defaultService == null) throw new IOException("No se encontro la impresora " + impresora);
                job = defaultService.createPrintJob();
            }
            
            flagJob=false;
        } else {
            PrintService service = ServiceUI.printDialog(null, 700, 200, printService, defaultService, flavor, pras);
            if (service == null) return;
            job = service.createPrintJob();
        }

        try {
            // A PrintException is shown to the user and execution continues, so the cut and drawer
            // commands are still sent.
            job.print(doc, pras);
        } catch (PrintException ex) {
            JOptionPane.showMessageDialog(null, "IMPRIMIR TICKET (Compruebe impresion) " + ex.getMessage());
        }        
        cutPaper(flagServicio, impresora);
        if(openCajon)
            openCashDrawer(flagServicio, impresora);
    }

    /**
     * Builds a sample receipt: an item table from Items, every field print needs, then a print to
     * the named receipt printer, falling back to the default printer when that name is not found.
     */
    public static void main(String[] args) {
        Ticket t = new Ticket();
        String productos = "";        
        
        Items items = new Items();
        items.setCols(46);
        items.setColsQty(4);
        items.setColsDesc(20);
        items.setColsPrec(10);
        items.setColsImp(10);
        
        items.printInvoiceHeader();
        
        List<Items> itemList = new ArrayList<>();
        itemList.add(new Items(2, "Nestle Decaff Coffee", 759.99, 1200.0));
        itemList.add(new Items(3, "Brown's Soft Tissue Paper trsfdffff Aggggg - ggggg1", 15.80, 32.0));
        itemList.add(new Items(5, "LG 500Mb External Drive", 700.0, 155.0));
        for(Items storeItem : itemList)
            items.printInvoice(storeItem);
        
        productos = items.getTicket();        
        t.setArticulos(productos);
        // Right-aligns the label to the table width: if getCols returns the 46 set above, "CAMBIO:
        // $20.00" (14 characters) gets 32 leading spaces.
        t.setCambio(String.format("%"+items.getCols() + "s", "CAMBIO: $20.00"));
        t.setCliente("Cliente");
        t.setDireccion("Direccion");
        t.setEmpresa("Empresa");
        t.setFecha("17/05-");
        t.setFolio("0001");
        t.setMatriz("Matriz");
        t.setPropietario("Propietario");
        t.setRecibo(String.format("%"+items.getCols() + "s", "RECIBIO: $600.00"));
        t.setRfc("");
        t.setRfcCliente("Rfc cliente");
        t.setSubTotal("980.00");
        t.setTelefono("Telee");
        t.setTotal(String.format("%"+items.getCols() + "s", "TOTAL: $580.00"));
        t.setTotalLetra("Treinta pesos");
        t.setVendedor("Ventas01");
        // The template is loaded last; the setters above only store values, so their order among
        // themselves does not matter.
        t.setFormatoTicket();
        try {
            t.print(true, "EPSON TM-T20IIIL Receipt",true);
            // Prints the filled text, since print replaced the template held in formatoTicket.
            System.out.println(t.getFormatoTicket());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
