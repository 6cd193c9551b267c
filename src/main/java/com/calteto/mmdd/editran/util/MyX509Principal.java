package com.calteto.mmdd.editran.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Objects of this class are for creating certificate Issuer/Subject fields.
 */
public class MyX509Principal extends MyX509Name implements Principal {
    
  /**
   * Turns the IllegalArgumentException raised for an object that is not a sequence into an
   * IOException, so the byte-array constructor reports any malformed name through its declared
   * exception.
   */
  private static ASN1Sequence readSequence(ASN1InputStream aIn) throws IOException {
    try {
      return ASN1Sequence.getInstance(aIn.readObject());
    } catch (IllegalArgumentException e) {
      throw new IOException("not an ASN.1 Sequence: " + e);
    }
  }
  
  /**
   * construct a X509Principal from the passed in bytes.
   *
   * @param bytes the byte encoding of a certificate Issuer/Subject name.
   */
  public MyX509Principal(byte[] bytes) throws IOException {
    super(readSequence(new ASN1InputStream(bytes)));
  }

  /**
   * constructor from a String DN.
   *
   * @param dirName the string DN.
   */
  public MyX509Principal(String dirName) {
    super(dirName);
  }

  @Override
  public String getName() {
    return toString();
  }

  /**
   * return an encoded byte array representing this object.
   *
   * @return the encoded bytes
   */
  public byte[] getEncoded() {
    ByteArrayOutputStream    bOut = new ByteArrayOutputStream();
    ASN1OutputStream         dOut = ASN1OutputStream.create(bOut);

    // Encoding failures become an unchecked RuntimeException holding only the message text, so
    // getEncoded declares no exception. Errors while closing are ignored on both paths.
    try {
      dOut.writeObject(this);
    } catch (IOException e) {
      try {dOut.close();} catch (Exception ef){}
      throw new RuntimeException(e.toString());
    }
    
    try {dOut.close();} catch (Exception ef){}

    return bOut.toByteArray();
  }
 
}
