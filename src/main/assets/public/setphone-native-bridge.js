// The page end of the native bridge. SetphoneBridgeActivity installs it on trusted pages, as a
// document-start script or at every page start, so a second run in one page keeps the first
// run's pending requests and hooks.
(function () {
  if (window.setphoneNative) return;
  var pending = {};
  var nextRequestId = 1;

  window.__setphoneNativeResolveRequest = function (requestId, result) {
    var settle = pending[requestId];
    if (!settle) return;
    delete pending[requestId];
    settle(result);
  };

  function emitter(name) {
    return function (detail) {
      window.dispatchEvent(new CustomEvent(name, { detail: detail }));
    };
  }
  window.__setphoneNativeEmitRemoteServerEvent = emitter('setphone:remote-server-event');
  window.__setphoneNativeEmitProximity = emitter('setphone:proximity');

  function send(message, camera) {
    var target = (camera && window.setphoneCameraAndroid) || window.setphoneNativeAndroid;
    target.postMessage(JSON.stringify(message));
  }

  function request(message, camera) {
    var requestId = nextRequestId++;
    var withId = Object.assign({}, message, { requestId: requestId });
    return new Promise(function (resolve, reject) {
      pending[requestId] = resolve;
      try {
        send(withId, camera);
      } catch (error) {
        delete pending[requestId];
        reject(error);
      }
    });
  }

  window.setphoneNative = {
    // Posts a message that has no answer, such as saveDisplayUrl.
    post: function (message) { send(message, false); },
    // Posts a message and returns a Promise of the native answer.
    request: function (message) { return request(message, false); },
    // The same for camera messages, through setphoneCameraAndroid where the page has it.
    camera: function (message) { return request(message, true); }
  };
})();
