package icc;

public class IccComponentNames {

  /** Possible ICC component name suffixes. */
  public static final String[] SERVICE_NAMES = {
    ".com.solmetro.gd.service.GDIccService",
    ".com.solmetro.gd.GDIccReceivingActivity",
    ".IccReceivingActivity"
  };

}
