#!/usr/bin/env node
// Stand-in for the Kane CLI and the TestMu AI cloud behind it, which can't be had here. It answers
// the calls the Jenkins step makes: it loads the pages an objective or a test file names, over plain
// HTTP, and reports the outcome as the CLI's JSON event stream and exit code.
'use strict';
const fs = require('fs');
const path = require('path');
const os = require('os');
const crypto = require('crypto');

const args = process.argv.slice(2);
const home = path.join(os.homedir(), '.testmuai');
const flag = (name) => (args.includes(name) ? args[args.indexOf(name) + 1] || '' : undefined);
const emit = (event) => process.stdout.write(JSON.stringify(event) + '\n');
const seconds = (start) => (Date.now() - start) / 1000;
const fail = (message) => {
    process.stderr.write('kane-cli: ' + message + '\n');
    process.exit(2);
};

// GETs url; an answer under 400 passes, a later one or none fails, past ms it times out.
async function load(url, ms) {
    try {
        const res = await fetch(url, { signal: AbortSignal.timeout(ms) });
        return res.status < 400 ? 'passed' : 'failed';
    } catch (e) {
        return e.name === 'TimeoutError' ? 'timeout' : 'failed';
    }
}

// Writes the events as an evidence pack and names it on stderr, as the CLI does.
function pack(file, events) {
    file = path.resolve(file);
    fs.mkdirSync(path.dirname(file), { recursive: true });
    fs.writeFileSync(file, events.map((e) => JSON.stringify(e)).join('\n') + '\n');
    process.stderr.write('Open it with: kane-cli evidence serve ' + file.replace(os.homedir(), '~') + '\n');
}

async function run(objective) {
    const id = crypto.randomUUID();
    const url = flag('--url');
    const start = Date.now();
    const status = url ? await load(url, Number(flag('--timeout')) * 1000) : 'passed';
    const events = [
        { type: 'run_start', objective, url: url || null },
        {
            type: 'run_end', status, duration: seconds(start),
            summary: url ? `GET ${url}: ${status}` : 'no URL to load',
            session_dir: '~/.testmuai/sessions/' + id,
        },
    ];
    events.forEach(emit);
    pack(path.join(home, 'sessions', id, 'evidence', id + '.evidence'), events);
    return { passed: 0, failed: 1, timeout: 3 }[status];
}

async function testrun(files) {
    const id = crypto.randomUUID();
    const start = Date.now();
    const texts = files.map((f) => (fs.existsSync(f) ? fs.readFileSync(f, 'utf8') : null));
    const members = files.map((f, i) => ({
        path: path.resolve(f),
        ...(texts[i] === null ? { failure: 'file not found' } : !texts[i].trim() ? { failure: 'empty file' } : {}),
    }));
    const plan = { type: 'testrun_plan', name: flag('--name'), valid: members.every((m) => !m.failure), members };
    emit(plan);
    if (!plan.valid) return 2;
    const events = [plan];
    let passed = 0;
    let cancelled = false;
    for (let i = 0; i < files.length && !cancelled; i++) {
        const memberStart = Date.now();
        let status = 'passed';
        for (const url of texts[i].match(/https?:\/\/[^\s"'<>)]+/g) || []) {
            if ((await load(url, 60000)) !== 'passed') status = 'failed';
        }
        const end = { type: 'testrun_member_end', path: files[i], status, duration_s: seconds(memberStart) };
        emit(end);
        events.push(end);
        pack(path.join('.testmuai', 'evidence', `${path.basename(files[i])}-${id}.evidence`), [end]);
        if (status === 'passed') passed++;
        cancelled = status !== 'passed' && flag('--on-failure') === 'fail-fast' && i < files.length - 1;
    }
    const overall = cancelled ? 'cancelled' : passed === files.length ? 'passed' : 'failed';
    const summary = {
        type: 'testrun_summary',
        totals: { tests: files.length, passed },
        duration_s: seconds(start),
        upload: 'ok',
        execution: { id, status: overall },
        cancelled,
    };
    emit(summary);
    emit({ type: 'testrun_done', overall_status: overall });
    pack(path.join(home, 'testruns', id, id + '.evidence'), events.concat(summary));
    return cancelled ? 3 : overall === 'passed' ? 0 : 1;
}

async function main() {
    if (args[0] === '--version') {
        console.log('kane-cli ' + require('./package.json').version);
        return 0;
    }
    if (args[0] === 'plugin' && args[1] === 'install') {
        if (args[2] !== 'remote-execution') fail('unknown plugin ' + args[2]);
        fs.mkdirSync(path.join(home, 'plugins'), { recursive: true });
        fs.writeFileSync(path.join(home, 'plugins', args[2]), new Date().toISOString() + '\n');
        console.log('Installed plugin ' + args[2]);
        return 0;
    }
    if (!(flag('--username') || '').trim() || !(flag('--access-key') || '').trim()) {
        fail('sign in with --username and --access-key');
    }
    const chrome = process.env.KANE_CLI_CHROME_PATH;
    if (args.includes('--headless') && chrome && !fs.existsSync(chrome)) fail('no Chrome at ' + chrome);
    if (args.includes('--remote') && !fs.existsSync(path.join(home, 'plugins', 'remote-execution'))) {
        fail('--remote needs: kane-cli plugin install remote-execution');
    }
    if (args[0] === 'run') return run(args[1]);
    if (args[0] === 'testrun' && args[1] === 'run') {
        const end = args.findIndex((a, i) => i > 1 && a.startsWith('--'));
        return testrun(args.slice(2, end < 0 ? args.length : end));
    }
    fail('unknown command ' + args.join(' '));
}

main().then((code) => process.exit(code));
