package hu.obratix.android.vodafone.util.newLogin;

/**
 * The login flow the web service names in loginUrlsV1 ("type"); the constant names are the
 * service's values.
 */
public enum LoginType {
    hybris, redirect, legacy
}
