/*
 * Assembles a raw ESC/POS byte stream in memory, made of a printer reset, a text line, a line
 * feed, a paper cut, a second text line, another feed and a drawer pulse, and sends it in one job
 * to the default print service. The bytes are wrapped in an input stream with the autosense
 * flavor. main runs this once and logs a PrintException instead of rethrowing it.
 */
package mx.com.oblanex.utils;

import com.github.anastaciocintra.escpos.EscPos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

public class TicketPrinter 
{    
    /**
     * Throws PrintException when no default printer exists; the IOException comes only from the
     * OutputStream write signatures, which a byte array stream does not raise.
     */
    public void printImage() throws PrintException, IOException
    {
       
       String text_to_print = "Hello world!";
        
        PrintService foundService = PrintServiceLookup.lookupDefaultPrintService();
        if (foundService == null) throw new PrintException("No hay impresora predeterminada");
        DocPrintJob dpj = foundService.createPrintJob();
       
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
         outputStream.write(27);//ESC @: initialize printer
         outputStream.write(64);
         outputStream.write(text_to_print.getBytes());
         
          outputStream.write(27);//ESC d 5: feed 5 lines
        outputStream.write(100);
        outputStream.write(5);
        
        // GS V 48 cut; the second text and the drawer pulse written after it come after the cut in
        // the stream.
        outputStream.write(29);
        outputStream.write(86);
        outputStream.write(48);//This is to cut the paper and 'feed' is to advance before cutiing
        
        new EscPos(outputStream);
        outputStream.write(" Sample Smile image".getBytes());
        
         outputStream.write(27);//ESC d 5: feed 5 lines
        outputStream.write(100);
        outputStream.write(5);
        byte[] openDrawerCommand = new byte[]{27,112,(byte)0,(byte)255,(byte)255};//open drawer
        outputStream.write(openDrawerCommand);
        
        // Closing a ByteArrayOutputStream has no effect; toByteArray still returns everything
        // written.
        outputStream.close();

        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
        
        Doc doc = new SimpleDoc(inputStream, flavor, null);
        
        // A null attribute set lets the service apply its own defaults.
        dpj.print(doc, null);
    }
    public static void main(String[] args) throws IOException
    {
        TicketPrinter obj = new TicketPrinter();
        try 
        {
            obj.printImage();
        } catch (PrintException ex) 
        {
            // Only PrintException is logged here; an IOException propagates out of main.
            Logger.getLogger(TicketPrinter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
