package com.dordevex.barcodescanner;

/***********************************************************************
 * 
 * ReceivedItemInfoCallback
 * 
 * Callback for the ProductScan Barcode scanning. Creating a new instance
 * makes it the one that is notified.
 * When ProductScan has retrieved the item information from the server
 * based on the barcode scanned, it will notify this callback. It is also
 * notified when the scan is cancelled. 
 * 
 ************************************************************************/
public abstract class ReceivedItemInfoCallback {
	
	private static ReceivedItemInfoCallback instance = null;
	
	public ReceivedItemInfoCallback() {
		// The most recently constructed subclass replaces any earlier one, so only one receiver
		// gets notified at a time.
		instance = this;
	}
	
	public static final ReceivedItemInfoCallback getInstance() {
		// Falls back to a receiver that does nothing, so ProductScan can notify without a null
		// check even when no one is listening.
		if (instance == null) {
			instance = new ReceivedItemInfoCallback() {
				@Override
				public void productInfo(ProductScan scanner) { }
				@Override
				public void cancelledScan() { }
			};
		}
		
		return instance;
	}
	
	public abstract void productInfo(ProductScan scanner);
	public abstract void cancelledScan();

}
