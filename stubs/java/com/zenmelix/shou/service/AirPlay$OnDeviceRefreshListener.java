// Stand-in for the AirPlay discovery library (see AirPlay): told the whole list of AirPlay devices
// each time it changes.
package com.zenmelix.shou.service;

import java.util.List;

public interface AirPlay$OnDeviceRefreshListener {
    void onDeviceRefresh(List<AirDevice> devices);
}
