package com.teltevik;

/**
 * This Span will be set around words or phrases that are in the ignore list and should not be replaced by Teltevik.
 */
class TeltevikIgnorePhraseSpan {

}
