/*
 * Marks whether a frame is a request or its answer.
 */
package raldavex.protocol;

public enum L2PUMB_FrameType
{
    Request,
    Response
}
