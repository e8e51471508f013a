package com.renvatro.android.smartpanicsNG.domain;

/**
 * The dealer (provider) the account belongs to.
 */
public class Dealer {
}
