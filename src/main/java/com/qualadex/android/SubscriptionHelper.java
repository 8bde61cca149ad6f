package com.qualadex.android;

public class SubscriptionHelper {
}
