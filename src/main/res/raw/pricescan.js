/*
 * Scans the page for PriceEye. Runs after PriceUtils.buildScript() (the regexes k0 to k8) and
 * priceEyePickMode, as a javascript: URL: so no line comments, no percent or hash signs, and a
 * semicolon after every statement.
 * Reports reportElementCount first, then reportProgress for each element in document order. An
 * element whose own text is a price is sent with its signature (two hex digits per element from
 * the first up to it), price text, class, id and type letter: by reportPriceData in check mode;
 * in pick mode it is marked and counted by reportFinished, and reportPriceData sends it when
 * tapped. reportNotFound ends the scan.
 */
(function () {
	if (window.priceEyeScanned) {
		return;
	}
	window.priceEyeScanned = true;

	var skipped = { SCRIPT: 1, STYLE: 1, NOSCRIPT: 1, TEXTAREA: 1 };

	function ownText(el) {
		var text = '';
		for (var node = el.firstChild; node; node = node.nextSibling) {
			if (node.nodeType === 3) {
				text += ' ' + node.nodeValue;
			}
		}
		return text.replace(/\s+/g, ' ').replace(/^ | $/g, '');
	}

	function hexOf(el) {
		var name = el.tagName.toUpperCase();
		var hash = 0;
		for (var j = 0; j < name.length; j++) {
			hash = (hash * 31 + name.charCodeAt(j)) & 255;
		}
		return (hash < 16 ? '0' : '') + hash.toString(16).toUpperCase();
	}

	/* C was, A now, B sale, D save or pre-owned, else none */
	function typeOf(words) {
		if (k4.test(words)) {
			return 'C';
		}
		if (k5.test(words)) {
			return 'A';
		}
		if (k6.test(words)) {
			return 'B';
		}
		if (k7.test(words) || k8.test(words)) {
			return 'D';
		}
		return '';
	}

	/* the nearest text before the element, when it is short and holds no price */
	function before(el) {
		var node = el.previousSibling;
		while (node && k1.test(node.textContent)) {
			node = node.previousSibling;
		}
		return (node && node.textContent.length <= 40 && !k0.test(node.textContent)) ? node.textContent : '';
	}

	function mark(el, found) {
		el.style.outline = '2px solid rgb(255,111,0)';
		el.style.backgroundColor = 'rgb(255,236,179)';
		el.style.cursor = 'pointer';
		el.addEventListener('click', function (e) {
			e.preventDefault();
			e.stopPropagation();
			PriceEye.reportPriceData(found[0], found[1], found[2], found[3], found[4]);
		}, false);
	}

	var all = document.getElementsByTagName('*');
	var count = all.length;
	var sig = '';
	PriceEye.reportElementCount('' + count);
	for (var i = 0; i < count; i++) {
		var el = all[i];
		sig += hexOf(el);
		PriceEye.reportProgress('' + (i + 1));
		var text = skipped[el.tagName.toUpperCase()] ? '' : ownText(el);
		var match = text.length <= 40 ? text.match(k0) : null;
		if (match) {
			var type = typeOf(text.replace(match[0], '')) || typeOf(before(el));
			var found = [sig, match[0], el.getAttribute('class') || '', el.id || '', type];
			if (priceEyePickMode) {
				mark(el, found);
				PriceEye.reportFinished();
			} else {
				PriceEye.reportPriceData(found[0], found[1], found[2], found[3], found[4]);
			}
		}
	}
	PriceEye.reportNotFound();
})();
