// window.mynumbers: the page's side of the MyNumbers plugin.
(function () {
    var listeners = {};

    function exec(action, args, success, error) {
        cordova.exec(success, error, "MyNumbers", action, args);
    }

    window.mynumbers = {
        getMobileInformations: function (success, error) {
            exec("getMobileInformations", [], success, error);
        },
        isMyNumbersInstalled: function (success, error) {
            exec("isMyNumbersInstalled", [], success, error);
        },
        runAction: function (options, success, error) {
            exec("runAction", [options], success, error);
        },
        runActionForResult: function (options, success, error) {
            exec("runActionForResult", [options], success, error);
        },
        getResults: function (options, success, error) {
            exec("getResults", [options], success, error);
        },
        addEventListener: function (name, listener, success, error) {
            if (listeners[name]) {
                listeners[name].push(listener);
                if (success) success();
                return;
            }
            listeners[name] = [listener];
            exec("addEventListener", [name], success, function (message) {
                delete listeners[name];
                if (error) error(message);
            });
        },
        removeEventListener: function (name, success, error) {
            exec("removeEventListener", [name], function () {
                delete listeners[name];
                if (success) success();
            }, error);
        },
        // called by the plugin for each result event
        fireEvent: function (name, data) {
            (listeners[name] || []).forEach(function (listener) {
                listener(data);
            });
        }
    };
})();
