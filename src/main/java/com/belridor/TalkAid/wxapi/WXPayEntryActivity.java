/*
 * Reuses EntryActivity under this class name and adds nothing of its own.
 */
package com.belridor.TalkAid.wxapi;

public class WXPayEntryActivity extends EntryActivity   {
}
