package mx.com.oblanex.utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Items {
        private String itemName;
        private double price;
        private double impor;
        private double quantity;
        /**
         * Text accumulated by printInvoiceHeader and printInvoice; it is null until the header is
         * printed.
         */
        private String ticket;
        //Ancho de columnas en caracteres
        private int cols=32;
        /**
         * The default widths add up to the 32-character line: 3+1+12+1+7+1+7.
         */
        private int colsQty=3;
        private int colsDesc=12;
        private int colsPrec=7;
        private int colsImp=7;
        
        public Items(String itemName, double price, int quantity) {
                this.setItemName(itemName);
                this.setPrice(price);
                this.setQuantity(quantity);
        }

        public Items(double quantity, String itemName, double price, double impor) {
        	 this.setItemName(itemName);
             this.setPrice(price);
             this.setQuantity(quantity);
             this.setImpor(impor);
		}
        
        public Items() {
           
        }

		public String getItemName() {
                return itemName;
        }

        public void setItemName(String itemName) {
                this.itemName = itemName;
        }

        public double getPrice() {
                return price;
        }

        public void setPrice(double price) {
                this.price = price;
        }

        public double getQuantity() {
                return quantity;
        }

        public void setQuantity(double quantity) {
                this.quantity = quantity;
        }
        
        public int getCols() {
        	return cols;
        }
        
        public void setCols(int cols) {
        	this.cols = cols;
        }
        
        public int getColsQty() {
			return colsQty;
		}

		public void setColsQty(int colsQty) {
			this.colsQty = colsQty;
		}

		public int getColsDesc() {
			return colsDesc;
		}

		public void setColsDesc(int colsDesc) {
			this.colsDesc = colsDesc;
		}

		public int getColsPrec() {
			return colsPrec;
		}

		public void setColsPrec(int colsPrec) {
			this.colsPrec = colsPrec;
		}

		public int getColsImp() {
			return colsImp;
		}

		public void setColsImp(int colsImp) {
			this.colsImp = colsImp;
		}

		
		public double getImpor() {
			return impor;
		}

		public void setImpor(double impor) {
			this.impor = impor;
		}

		public void printInvoice(Items item) {
        	// The quantity drops trailing zeros and keeps up to three decimals, so 2.0 prints as
        	// "2" and 1.5 as "1.5".
        	String cantidad = new DecimalFormat("0.###").format(item.getQuantity());
        	// Long descriptions are split across several lines of colsDesc characters
        	if(item.getItemName().length()>this.getColsDesc()) {
        	    // Ceiling division gives the number of rows. A 50-character name with colsDesc 20
        	    // needs (49/20)+1 = 3 rows, covering characters 0-19, 20-39 and 40-49.
        	    int cicles = ((item.getItemName().length()-1)/this.getColsDesc())+1;
        	    int start = 0;
        	    int end = this.getColsDesc();
        		for (int i=0; i<cicles; i++) {
        			if(i==0){
            		// Only the first row carries quantity, price and amount. Continuation rows
            		// fill those columns with blanks so the name stays aligned.
            		ticket += String.format("%"+colsQty+"s %-"+colsDesc+"s %"+colsPrec+".2f %"+colsImp+".2f", cantidad,item.getItemName().substring(start,end),item.getPrice(),item.getImpor())+"\n";
        			}else{
        				// The last piece is usually shorter than colsDesc, so end is clamped to
        				// the name length before substring.
        				if(end>item.getItemName().length()) {
        					end = item.getItemName().length();
        				}
        				ticket += String.format("%"+colsQty+"s %-"+colsDesc+"s %"+colsPrec+"s %"+colsImp+"s", " ",item.getItemName().substring(start,end)," "," ")+"\n";
        			}
        			start = end;
        			end += this.getColsDesc();
        		}
        		return;
        	}
            // Names that fit in colsDesc print on one row, padded on the right.
            ticket += String.format("%"+colsQty+"s %-"+colsDesc+"s %"+colsPrec+".2f %"+colsImp+".2f", cantidad,item.getItemName(),item.getPrice(),item.getImpor())+"\n";
        }    
        
        public String getTicket() {
        	return this.ticket;
        }
        
        public void setTicket(String ticket) {
        	this.ticket = ticket;
        }
        
        
        
        public void printInvoiceHeader() {
        	String line="";
        	// The rule is cols '=' characters long, independent of the individual column widths.
        	for(int i=0;i<this.getCols();i++) {
        		line +="=";
        	}
        	// Assigns rather than appends, so calling it again discards any rows already printed.
        	ticket = String.format("%"+colsQty+"s %-"+colsDesc+"s %"+colsPrec+"s %"+colsImp+"s", "Can","Producto","Precio","Importe\n")+
            String.format("%s",line+"\n");
        }
        
        
        
        public List<Items>buildInvoice(List<Items> itemList){
        	// Appends three sample items to the given list and returns that same list.
        	itemList.add(new Items(2, "Nestle Decaff Coffee", 759.99,1200));
            itemList.add(new Items(3, "Brown's Soft Tissue Paper trsfdffff Aggggg - ggggg1", 15.80,32));
            itemList.add(new Items(5, "LG 500Mb External Drive", 700,155));	
            return itemList;
        }
        
        public static void main(String[] args) {
        	Items items= new Items();
        	items.printInvoiceHeader();
        	List<Items> itemList = new ArrayList<>();
            itemList.add(new Items(2, "Nestle Decaff Coffee", 759.99,1200));
            itemList.add(new Items(3, "Brown's Soft Tissue Paper trsfdffff Aggggg - ggggg1", 15.80,32));
            itemList.add(new Items(5, "LG 500Mb External Drive", 700,155));
            // The list already holds three samples and buildInvoice adds three more, so six rows
            // are printed.
            List<Items> rec = items.buildInvoice(itemList);
        	for (Items storeItem : rec) {
				items.printInvoice(storeItem);
			}
    		System.out.println(items.getTicket());
    		
        }
}
