/*
 * Lists the protocols; UMB is the only one.
 */
package raldavex.protocol;

public enum L2PUMB_Protocol
{
    Protocol_UMB
}
