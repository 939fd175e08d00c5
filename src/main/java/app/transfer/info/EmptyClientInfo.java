package app.transfer.info;

// sent where the device's state is not to be told, as with a cancel
public class EmptyClientInfo extends ClientInfo {
}
