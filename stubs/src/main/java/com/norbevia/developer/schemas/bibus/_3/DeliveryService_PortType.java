// Stand-in for the BI bus SDK port type DeliveryService_PortType: the delivery service (the code only declares it).
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.Remote;

public interface DeliveryService_PortType extends Remote {
}
