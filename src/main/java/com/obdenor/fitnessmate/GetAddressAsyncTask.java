/*
 * Turns one Location into a single line of address text on a background thread and reports it to
 * the SensorListenerService that started the task. The context given to the constructor must be
 * that service, since it is cast on creation. The tuple id travels in the location's altitude
 * field and is passed back unchanged with the text. A geocoding failure or empty result sets
 * errorString, and onPostExecute then shows that text as a toast instead of calling the service.
 */
package com.obdenor.fitnessmate;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetAddressAsyncTask extends AsyncTask<Location, Void, String> {

	private SensorListenerService service;
	private Location location;
	private int tupleID;
	private Context context;
	
	private String errorString = null;
	
	public GetAddressAsyncTask(Context mContext){
		context = mContext;
		service = (SensorListenerService) mContext;
	}
	
	protected String doInBackground(Location... params) {
	    Geocoder geocoder = new Geocoder( context, Locale.getDefault() );
	    List<Address> addresses = null;
	    String addressText=null;
	    
	    location = params[0];
	    // Truncates the altitude to an int to recover the tuple id; e.g. 42.0 gives 42.
	    tupleID = (int) location.getAltitude();
	    
	    try {
	        // Asks for at most one match; an IOException is reported as no connection and a bad
	        // coordinate as illegal arguments.
	        addresses = geocoder.getFromLocation( location.getLatitude(), location.getLongitude(),	1 );
	    } catch (IOException ioException) {
	        ioException.printStackTrace();
	        errorString="Internet is not connected!!";
	        return errorString;
	    } catch (IllegalArgumentException illegalArgumentException) {
	        illegalArgumentException.printStackTrace();
	        errorString = "Illegal arguments "+Double.toString(location.getLatitude())+" , "+ Double.toString(location.getLongitude()) + " passed to address service";
	        return errorString;
	    }
	    
	    if( addresses!=null && addresses.size()>0 ) {
	        Address address = addresses.get(0);

	    	if( address.getMaxAddressLineIndex()==1 ) {
	    		addressText = address.getAddressLine(0);
	    	} else if( address.getMaxAddressLineIndex()==3 ) {
	    		addressText = address.getAddressLine(1);
	        } else {
	        	addressText = address.getAddressLine(0);
	        }


	    	if( Locale.getDefault().equals(Locale.KOREA) ) {
	    		String countryString = address.getCountryName();
	    		if( countryString != null && countryString.equalsIgnoreCase("\ubbf8\uad6d") ) {
			    	if( address.getMaxAddressLineIndex()==1 ) {
			    		addressText = address.getAddressLine(0);
			    	} else if( address.getMaxAddressLineIndex()==3 ) {
			    		addressText = address.getAddressLine(2);
			        } else {
			        	addressText = address.getAddressLine(Math.min(1, address.getMaxAddressLineIndex()));
			        }    
				} else {
					String administrativeAreaString = address.getAdminArea();
					if( administrativeAreaString != null )
	    				addressText = addressText.replaceAll( administrativeAreaString, "" );
					if( countryString != null )
	    				addressText = addressText.replaceAll( countryString, "" );
				}
	    	}

	    } else {
	    	errorString="No address found";
	    	return errorString;
	    }
	    return addressText;
	    
	}

	protected void onPostExecute(String address) {         
	    
	     // Runs on the main thread after doInBackground; any errorString set there means the
	     // service callback is skipped.
	     if(errorString==null)
	    	service.handleGetAddressResult( tupleID, address, location );
	     else
	    	processException();

	}
	
	private void processException() {
	    Toast.makeText(service, errorString, Toast.LENGTH_SHORT).show();
	}

}
