package raldavex.protocol.umb;

/**
 * Types of the device configuration entries; CFG_U8 and CFG_S8 take one byte a value.
 */
public enum UMB_ConfigDataType
{
    CFG_U8,
    CFG_S8,
    CFG_U16,
    CFG_S16,
    CFG_U32,
    CFG_S32,
    CFG_F32,
    CFG_STR
}
