/*
 * One token of a selector: its type code, optional value, flags, source position, and operand and
 * property data, with escapeIndex -1 meaning no escape character. The constructors differ only in
 * which of position, type, value and flags they set.
 */
package com.tibco.tibjms;

public class TibjmsxSelectorToken
{
    int		position = 0;
    int		type = 0;
    int		flags = 0;
    int		operandType = 0;
    int		propertyId = 0;
    Object	value = null;
    int		escapeIndex = -1;

    public TibjmsxSelectorToken(int type)
    {
	this.type = type;
    }
    
    public TibjmsxSelectorToken(int position, int type)
    {
	this.position = position;
	this.type = type;
    }

    public TibjmsxSelectorToken(int type, Object value)
    {
	this.type = type;
	this.value = value;
    }
    
    public TibjmsxSelectorToken(int position, int type, Object value)
    {
	this.position = position;
	this.type = type;
	this.value = value;
    }

    public TibjmsxSelectorToken(int type, Object value, int flags)
    {
	this.type = type;
	this.value = value;
	this.flags = flags;
    }
    
    public TibjmsxSelectorToken(int position, int type, Object value, int flags)
    {
	this.position = position;
	this.type = type;
	this.value = value;
	this.flags = flags;
    }

    public String toString()
    {
	String ret;
	
	// Tokens with a value print the value; the others print their type name from TibjmsxSelector.
	if (value == null)
	    ret = TibjmsxSelector.getTypeName(type);
	else
	    ret = value+"";
	
	// pattern token with an escape character
	if (type == 2 && escapeIndex >= 0)
	    ret = ret + " ESCAPE=["+((String)value).charAt(escapeIndex)+"]";
	
	return ret;
    }

    public String toStringEx()
    {
	
	// Always names the type and adds the value and any non-zero flags. The escape suffix reads the
	// character at escapeIndex from the value cast to String: value "a!%b" with escapeIndex 1
	// appends ESCAPE=[!].
	String ret = new String("Token: type="+TibjmsxSelector.getTypeName(type));
	if (value != null)
	    ret += "  value="+value;
	if (flags != 0)
	    ret += "  flags="+flags;
	
	if (type == 2 && escapeIndex >= 0)
	    ret = ret + " ESCAPE=["+((String)value).charAt(escapeIndex)+"]";
	
	return ret;
    }
}
