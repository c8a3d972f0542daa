package mx.com.oblanex.utils;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

public class ThermalPrinterExample {

    public static void main(String[] args) {
        ThermalPrinterExample printerExample = new ThermalPrinterExample();
        printerExample.printTicket();
    }

    public void printTicket() {
        POSPrinter printer = new POSPrinter();

        try {
            // Abre la conexión con la impresora
            printer.open("EPSON TM-T20IIIL Receipt");
            printer.claim(1000);
            printer.setDeviceEnabled(true);

            // Ahora puedes configurar la impresora según tus necesidades
            printer.setCharacterSet(2);
            printer.setMapMode(POSPrinterConst.PTR_MM_METRIC); // Cambiar según la resolución de tu impresora

            // Comandos específicos para tu modelo de impresora
            printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
            printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hola, este es un ticket de ejemplo.\n");
            printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
            printer.cutPaper(POSPrinterConst.PTR_CP_FULLCUT);

            // Libera la impresora y cierra la conexión
            printer.release();
            printer.close();

        } catch (JposException e) {
            e.printStackTrace();
        }
    }
}
