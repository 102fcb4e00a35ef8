package com.elvivia.util.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {

  // RFC 822 date formats
  private static final String rfc822DateFormatStrings[] = {
      "EEE, d MMM yy HH:mm:ss z",
      "EEE, d MMM yy HH:mm z",
      "EEE, d MMM yyyy HH:mm:ss z",
      "EEE, d MMM yyyy HH:mm z",
      "d MMM yy HH:mm z",
      "d MMM yy HH:mm:ss z", 
      "d MMM yyyy HH:mm z",
      "d MMM yyyy HH:mm:ss z",
  };

  // array of different date formats
  private static final String xsdDateFormatStrings[] = {
      "yyyy-MM-dd'T'HH:mm:ssZ",
      "yyyy-MM-dd'T'HH:mm:ss'Z'",
      "yyyy-MM-dd",
  };

  /**
   * Each call builds new instances, so every caller holds its own arrays. SimpleDateFormat keeps
   * state while parsing.
   */
  public static final SimpleDateFormat[] getRFC822DateFormats() {
    return getDateFormats(rfc822DateFormatStrings);
  }

  private static final SimpleDateFormat[] getDateFormats(String date_formats[]) {
    final SimpleDateFormat[] ret = new SimpleDateFormat[date_formats.length];

    int i = 0;
    // US locale lets English day and month names parse whatever the device locale.
    for (String format : date_formats)
      ret[i++] = new SimpleDateFormat(format, Locale.US);

    return ret;
  }

  public static final SimpleDateFormat[] getXSDDateFormats() {
    return getDateFormats(xsdDateFormatStrings);
  }

  private static Date parse(String datestr, SimpleDateFormat[] date_formats) throws ParseException {
    ParseException throw_this = null;
    // The first format that parses wins. SimpleDateFormat accepts a match on a prefix of the text,
    // so fuller patterns must come before shorter ones such as "yyyy-MM-dd".
    for (SimpleDateFormat f : date_formats) {
      try {
        Date ret = f.parse(datestr);
        return ret;
      } catch (ParseException ee) {
        throw_this = ee;
      }
    }
    // Only the last failure is rethrown. An empty format array throws null, which raises
    // NullPointerException.
    throw throw_this;
  }

  public static Date parseRFC822(String datestr, SimpleDateFormat[] rfc822DateFormats) throws ParseException {
    return parse(datestr, rfc822DateFormats);
  }

  public static Date parseXSDDateTime(String xmlDateTime, SimpleDateFormat[] xsdDateFormats) throws ParseException {
    final StringBuilder sb = new StringBuilder(xmlDateTime);

    // "yyyy-MM-ddTHH:mm:ss+hh:mm" is 25 chars with the offset colon at index 22. Dropping it gives
    // "+hhmm", which the Z pattern accepts. The 20-char form ending in 'Z' is UTC, so it becomes
    // "+0000" for the same pattern.
    if (sb.length() == 25) // remove ':' in TZD
      sb.deleteCharAt(22);
    else if (sb.length() == 20 && sb.charAt(19) == 'Z')
      sb.replace(19, 20, "+0000");

    return parse(sb.toString(), xsdDateFormats);
  }
}
