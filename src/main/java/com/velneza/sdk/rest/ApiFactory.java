package com.velneza.sdk.rest;

public class ApiFactory {
  private static final ApiFactory instance = new ApiFactory();

  public static ApiFactory getInstance() {
    return instance;
  }

  /**
   * A new service for each call; AdApiServiceSimple.with(context) must have run.
   */
  public AdApiServiceSimple createAdApiService() {
    return new AdApiServiceSimple();
  }
}
