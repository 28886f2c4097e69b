// Runs the page end of the bridge twice in one stand-in window, as the app may install it, and
// settles a request through the resolver the native side calls.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const source = fs.readFileSync(
  path.join(__dirname, '../../main/assets/public/setphone-native-bridge.js'), 'utf8');

test('a request posted before a second install is settled by the native answer', async () => {
  const posted = [];
  const events = [];
  const window = {
    setphoneNativeAndroid: { postMessage: (message) => posted.push(JSON.parse(message)) },
    dispatchEvent: (event) => events.push(event),
  };
  const context = vm.createContext({ window, CustomEvent, Promise, JSON, Object });
  vm.runInContext(`(function(){${source}})();`, context);
  const answer = window.setphoneNative.request({ type: 'getSavedDisplayUrl' });
  vm.runInContext(`(function(){${source}})();`, context);

  assert.deepStrictEqual(posted, [{ type: 'getSavedDisplayUrl', requestId: 1 }]);
  window.__setphoneNativeResolveRequest(99, { ok: true });
  window.__setphoneNativeResolveRequest(1, { ok: false, reason: 'No saved display URL.' });
  assert.deepStrictEqual(await answer, { ok: false, reason: 'No saved display URL.' });

  window.__setphoneNativeEmitProximity({ near: true });
  assert.strictEqual(events[0].type, 'setphone:proximity');
  assert.deepStrictEqual(events[0].detail, { near: true });
});
