// A small replacement for ksoap2, written for this project (ksoap2 is not served by any registry
// here). It has only the members the app calls.
package org.ksoap2.serialization;

/** Once registered, byte[] property values are written as base64 text. */
public class MarshalBase64 {
	public void register(SoapSerializationEnvelope envelope) {
		envelope.base64 = true;
	}
}
