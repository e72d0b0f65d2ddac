// Stand-in for the BI bus SDK port type EventManagementService_PortType: the event management service (the code only declares it).
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.Remote;

public interface EventManagementService_PortType extends Remote {
}
