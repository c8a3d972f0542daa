package mx.com.oblanex.utils;

import jpos.JposException;
import jpos.POSPrinter;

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
            printer.setMapMode(4); // Cambiar según la resolución de tu impresora

            // Comandos específicos para tu modelo de impresora
            printer.transactionPrint(2, 11);
            printer.printNormal(2, "Hola, este es un ticket de ejemplo.\n");
            printer.transactionPrint(2, 12);
            printer.cutPaper(100);

            // Libera la impresora y cierra la conexión
            printer.release();
            printer.close();

        } catch (JposException e) {
            e.printStackTrace();
        }
    }
}
