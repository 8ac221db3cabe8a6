// Stand-in for the User Messaging Platform's ConsentRequestParameters: the consent service is not rebuilt here.
package com.google.android.ump;

public class ConsentRequestParameters {
  public static class Builder {
    public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
  }
}
