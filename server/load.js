// Loads the line's data into the Parse backend, replacing what is there: StationGeoCo,
// travel_time and tinmetable, in the fields that the app reads.
const Parse = require('parse/node');

Parse.initialize('YOUR_PARSE_APPLICATION_ID', undefined, process.env.PARSE_MASTER_KEY);
Parse.serverURL = 'http://localhost:1337/parse';
const options = { useMasterKey: true };

// Indexed by stationID, in the order of R.array.station and of latStation/longStation in MainActivity
const latStation = [13.756670, 13.755109, 13.751023, 13.742955, 13.737952, 13.732829, 13.727736, 13.698471];
const longStation = [100.535278, 100.541992, 100.561188, 100.600400, 100.645386, 100.691517, 100.748643, 100.752378];
// Minutes from Phaya Thai to each station
const minutesFromStart = [0, 2, 5, 9, 13, 17, 21, 26];
// Departures run in hour 0 and from 6 to 23, every 15 minutes
const hours = [0, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23];
const stations = latStation.map((lat, id) => id);

const stationRows = stations.map(id => ({
  stationID: id,
  coordinate: new Parse.GeoPoint(latStation[id], longStation[id]),
}));

const travelRows = stations.flatMap(origin => stations.map(destination => ({
  origin, destination, travelTime: Math.abs(minutesFromStart[destination] - minutesFromStart[origin]),
})));

// Each row is one departure in each direction (s towards Suvarnabhumi, p towards Phaya Thai),
// on weekdays (wd) and at weekends (we, 7 minutes later)
const timetableRows = stations.flatMap(id => hours.flatMap(hour => [0, 15, 30, 45].map(quarter => {
  const s = quarter + minutesFromStart[id] % 15;
  const p = quarter + (26 - minutesFromStart[id]) % 15;
  return {
    stationID: String(id),
    hour_s_wd: hour, min_s_wd: s, hour_p_wd: hour, min_p_wd: p,
    hour_s_we: hour, min_s_we: (s + 7) % 60, hour_p_we: hour, min_p_we: (p + 7) % 60,
  };
})));

async function replace(className, rows) {
  const old = await new Parse.Query(className).limit(10000).find(options);
  await Parse.Object.destroyAll(old, options);
  await Parse.Object.saveAll(rows.map(row => new Parse.Object(className, row)), options);
  console.log(`${className}: ${rows.length} rows`);
}

replace('StationGeoCo', stationRows)
  .then(() => replace('travel_time', travelRows))
  .then(() => replace('tinmetable', timetableRows))
  .catch(error => { console.error(error); process.exit(1); });
