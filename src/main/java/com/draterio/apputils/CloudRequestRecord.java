package com.draterio.apputils;

/**
 * Use to mark classes that can be populated by the Cloud. This class is here mostly for conveinience
 * to mark what classes that can be returned by the Cloud
 */
public class CloudRequestRecord {
}
