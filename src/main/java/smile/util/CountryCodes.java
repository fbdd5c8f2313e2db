package smile.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * Phone numbers shown to a person.
 */
public class CountryCodes
{
  /**
   * A number valid for the country (ISO code, e.g. "UA") is shown in that country's national
   * form, a valid number of another country in international form ("+380501234567" gives
   * "050 123 4567" for "UA" and "+380 50 123 4567" elsewhere); any other number as it is.
   */
  public static String formatToString(String number, String country)
  {
    if (number == null)
      return "";
    try
    {
      PhoneNumberUtil util = PhoneNumberUtil.getInstance();
      PhoneNumber pn = util.parse(number, country);
      if (util.isValidNumber(pn))
      {
        boolean national = util.getRegionCodeForNumber(pn).equalsIgnoreCase(String.valueOf(country));
        return util.format(pn, national ? PhoneNumberFormat.NATIONAL : PhoneNumberFormat.INTERNATIONAL);
      }
    }
    catch (Exception e)
    {
    }
    return number;
  }
}
