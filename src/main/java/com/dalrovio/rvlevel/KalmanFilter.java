package com.dalrovio.rvlevel;

// Filter for a BLE unit's readings; MainActivity holds one (bleX) and calls no member of it yet.
public class KalmanFilter {
}
