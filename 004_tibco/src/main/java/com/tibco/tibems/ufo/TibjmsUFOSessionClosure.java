/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.tibco.tibems.ufo;

class TibjmsUFOSessionClosure
{
}
