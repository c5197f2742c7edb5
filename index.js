import React, {useEffect, useState} from 'react';
import {AppRegistry, Button, NativeEventEmitter, NativeModules, Text, TextInput, View} from 'react-native';

const {PrivNetVpn} = NativeModules;

function PrivNetVPN() {
  const [status, setStatus] = useState('');
  const [deviceName, setDeviceName] = useState('');
  const [config, setConfig] = useState('');

  useEffect(() => {
    PrivNetVpn.getStatus().then(setStatus);
    const subscription = new NativeEventEmitter(PrivNetVpn).addListener('PrivNetVpnStatus', event =>
      setStatus(event.error ? `${event.status}: ${event.error}` : event.status));
    return () => subscription.remove();
  }, []);

  const connect = async () => {
    try {
      if (await PrivNetVpn.requestPermission()) await PrivNetVpn.connect(deviceName, config);
      else setStatus('VPN permission refused');
    } catch (e) {
      setStatus(e.message);
    }
  };

  return (
    <View style={{padding: 16}}>
      <Text>{status}</Text>
      <TextInput placeholder="Device name" value={deviceName} onChangeText={setDeviceName} />
      <TextInput placeholder="wg-quick config" multiline value={config} onChangeText={setConfig} />
      <Button title="Connect" onPress={connect} />
      <Button title="Disconnect" onPress={() => PrivNetVpn.disconnect().catch(e => setStatus(e.message))} />
    </View>
  );
}

AppRegistry.registerComponent('PrivNetVPN', () => PrivNetVPN);
