package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Date;

/**
 * Identifies a key-encryption key by an opaque key identifier plus an optional date and an
 * optional other-key attribute; equality covers all three fields, but the hash code covers only
 * the identifier bytes.
 */
public class KEKIdentifier implements KeyIdentifier {

    /**
     * The <tt>keyIdentifier</tt>.
     */
    private byte[] _keyIdentifier;

    /**
     * The date
     */
    private Date _date;

    /**
     * The <tt>OtherKeyAttribute</tt>.
     */
    private OtherKeyAttribute _otherKeyAttribute;


    /**
     * Returns a String representing this <code>KEKIdentifier</code> object.
     *
     * @return a String representation of this <code>KEKIdentifier</code>
     * object
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // Shows the key identifier as given; the date and other attribute are appended only when
        // set, so a bare identifier prints on one line.
        buffer.append("keyIdentifier: " + Util.toString(_keyIdentifier));
        if (_date != null) {
            buffer.append("\ndate: " + _date.toString());
        }
        if (_otherKeyAttribute != null) {
            buffer.append("\nother: " + _otherKeyAttribute.toString());
        }

        return buffer.toString();
    }


    /**
     * Returns this <code>KEKIdentifier</code> as an <code>ASN1Object</code>.
     *
     * @return an ASN.1 representation of this <code>KEKIdentifier</code>
     */
    public ASN1Object toASN1Object()
    {
        ConstructedType seq = new SEQUENCE();
        seq.addComponent(new OCTET_STRING(_keyIdentifier));
        if (_date != null) {
            ChoiceOfTime time = new ChoiceOfTime(_date);
            // The date is always written as GeneralizedTime, which is also the only time type that
            // decode accepts back as a date.
            time.setEncodingType(ASN.GeneralizedTime);
            seq.addComponent(time.toASN1Object());
        }
        // Order matters: the date must come before the other attribute, because decode rejects a
        // time value in any position but the second.
        if (_otherKeyAttribute != null) {
            seq.addComponent(_otherKeyAttribute.toASN1Object());
        }
        return seq;
    }


    /**
     * Set the <tt>OtherKeyAttribute</tt> for this <tt>KEKIdentifier</tt>.
     *
     * @param otherKeyAttribute the <tt>OtherKeyAttribute</tt>.
     */
    public void setOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute)
    {
        _otherKeyAttribute = otherKeyAttribute;
    }


    /**
     * Set the <tt>Date</tt> for this <tt>KEKIdentifier</tt>.
     *
     * @param date the <tt>Date</tt>.
     */
    public void setDate(Date date)
    {
        _date = date;
    }


    /**
     * Returns a hash code value for this <tt>KEKIdentifier</tt> object.
     *
     * @return a hash code value for this <tt>KEKIdentifier</tt> object.
     */
    public int hashCode()
    {
        // Only the identifier bytes feed the hash, so two objects that differ only in date or
        // other attribute hash alike; this stays consistent with equals, which is stricter.
        return Util.calculateHashCode(_keyIdentifier);
    }


    /**
     * Checks if this <tt>KEKIdentifier</tt> has the given <tt>OtherKeyAttribute</tt>
     * set.
     *
     * @param otherKeyAttribute the <tt>OtherKeyAttribute</tt>.
     *
     * @return true if this <tt>OtherKeyAttribute</tt> are the same, otherwise
     * false.
     */
    public boolean hasOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
        // Two nulls count as a match and one null as a mismatch, so an unset attribute matches
        // only an unset attribute.
        if (_otherKeyAttribute != null && otherKeyAttribute != null) {
            return _otherKeyAttribute.equals(otherKeyAttribute);
        } else if (_otherKeyAttribute == null && otherKeyAttribute == null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Checks if this <tt>KEKIdentifier</tt> has the given key identifier
     * set.
     *
     * @param keyIdentifier the key identifier.
     *
     * @return true if key identifier are the same, otherwise
     * false.
     */
    public boolean hasKeyIdentifier(byte[] keyIdentifier) {
        return CryptoUtils.equalsBlock(_keyIdentifier, keyIdentifier);
    }


    /**
     * Checks if this <tt>KEKIdentifier</tt> has the given <tt>Date</tt>
     * set.
     *
     * @param date the <tt>Date</tt>.
     *
     * @return true if the <tt>Date</tt> are the same, otherwise
     * false.
     */
    public boolean hasDate(Date date) {
        // Same null rule as for the other attribute: an unset date matches only null, never a set
        // date.
        if (_date != null && date != null) {
            return _date.equals(date);
        } else if (_date == null && date == null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns the <tt>OtherKeyAttribute</tt> of this <tt>KEKIdentifier</tt> if
     * it was set (otherwise null is returned).
     *
     * @return the <tt>OtherKeyAttribute</tt>.
     */
    public OtherKeyAttribute getOtherKeyAttribute()
    {
        return _otherKeyAttribute;
    }


    /**
     * Returns the key identifier.
     *
     * @return the key identifier.
     */
    public byte[] getKeyIdentifier()
    {
        return _keyIdentifier;
    }


    /**
     * Returns the name this KeyIdentifier.
     *
     * @return the name this KeyIdentifier.
     */
    public String getKeyIdTypeName()
    {
        return "KEKIdentifier";
    }


    /**
     * Returns the type of this KeyIdentifier
     *
     * @return the type of this KeyIdentifier.
     */
    public int getKeyIdType()
    {
        // This value is the type code other classes switch on, so it must stay distinct from the
        // codes of the other key identifier kinds.
        return 3;
    }


    /**
     * Returns the <tt>Date</tt> of this <tt>KEKIdentifier</tt> if
     * it was set (otherwise null is returned).
     *
     * @return the <tt>Date</tt>.
     */
    public Date getDate()
    {
        return _date;
    }


    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other instanceof KEKIdentifier) {
            KEKIdentifier identifier = (KEKIdentifier) other;
            // Fields are compared in turn and the first mismatch ends the check; the identifier
            // bytes are compared by content, not by reference.
            if (!hasKeyIdentifier(identifier.getKeyIdentifier())) {
                return false;
            }

            if (!hasDate(identifier.getDate())) {
                return false;
            }

            if (!hasOtherKeyAttribute(identifier.getOtherKeyAttribute())) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }



    /**
     * Decodes this <code>KEKIdentifier</code> from its ASN.1 encoding.
     *
     * @param       asn the ASN.1 encoding of this <code>KEKIdentifier</code>
     *
     * @exception CodingException if this <code>KEKIdentifier</code> could not be decoded
     */
    public void decode(ASN1Object asn)
        throws CodingException
    {
        // KEKIdentifier ::= SEQUENCE {
        //     keyIdentifier OCTET STRING,
        //     date   GeneralizedTime OPTIONAL,
        //     other  OtherKeyAttribute OPTIONAL
        // }   
        int components = asn.countComponents();
        // The first component must carry the identifier bytes; a value that is not a byte array
        // fails with a ClassCastException rather than a CodingException.
        _keyIdentifier = (byte[]) asn.getComponentAt(0).getValue();
        if (_keyIdentifier == null) {
            throw new CodingException("Invalid KEKIdentifier. Missing key identifier!");
        }
        // Only one identifier, one date and one other attribute fit, so more than three components
        // is rejected; the count is checked after the first component has already been read.
        if (components > 3) {
            throw new CodingException("Cannot create KEKIdentifier. Invalid number of components: " + components);
        }
        for (int i = 1; i < components; i++) {
            if (asn.getComponentAt(i).isA(ASN.GeneralizedTime)) {
                // A date is only valid directly after the identifier, so with both optional fields
                // present the order must be identifier, date, other.
                if (i != 1) {
                    throw new CodingException("Invalid KEKIdentifier. Date is not second component!");
                }
                ChoiceOfTime time = new ChoiceOfTime(asn.getComponentAt(i));
                _date = time.getDate();
            } else {
                // Anything that is not GeneralizedTime is taken as the other attribute; if two
                // such components appear, the second overwrites the first.
                _otherKeyAttribute = new OtherKeyAttribute(asn.getComponentAt(i));
            }
        }
    }



    /**
     * Constructs a <tt>KEKIdentifier</tt> from the given key identifier.
     *
     * @param       keyIdentifier the key identifier
     *
     * @exception   IllegalArgumentException if the key identifier is null
     */
    public KEKIdentifier(byte[] keyIdentifier)
    {
        if (keyIdentifier == null) {
            throw new IllegalArgumentException("Cannot create a KEKIdentifier with no key identifier");
        }
        _keyIdentifier = keyIdentifier;
    }


    /**
     * Constructs a <tt>KEKIdentifier</tt> from the given ASN1Object.
     *
     * @param asn1Object the ASN.1 encoding of this <tt>KEKIdentifier</tt>.
     *
     * @exception CodingException if the <tt>KEKIdentifier</tt> could not be decoded.
     */
    public KEKIdentifier(ASN1Object asn1Object) throws CodingException
    {
        decode(asn1Object);
    }


    /**
     * Constructs an empty <code>KEKIdentifier</code>.
     */
  public KEKIdentifier()
    {
  }
}
